package ly.warp.sdk.dexter;

/**
 * Handed to the listener when a rationale should be shown; lets it go on with the request.
 */
public interface PermissionToken {

  /**
   * Call this once the rationale has been shown, so the request goes on.
   */
  void continuePermissionRequest();
}

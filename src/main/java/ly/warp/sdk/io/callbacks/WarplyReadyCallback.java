package ly.warp.sdk.io.callbacks;

/**
 * Tells the app how the SDK's initialisation ended; ready and time-out come on the main thread.
 */
public interface WarplyReadyCallback {

  /**
   * The device is registered and the SDK can send and fetch.
   */
  void onWarplyReady();

  /**
   * Registration did not succeed within the initializer's attempts.
   */
  void onWarplyInitTimeOut();

  /**
   * A permission asked for by initWithPermissions was denied.
   */
  void onWarplyPermissionsDenied();
}

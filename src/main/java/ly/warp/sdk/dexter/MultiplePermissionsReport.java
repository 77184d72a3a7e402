/*
 * Collects the denied permissions of one request; the request counts as fully granted exactly when
 * nothing was added to the list.
 */
package ly.warp.sdk.dexter;

import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.dexter.listener.PermissionDeniedResponse;

/**
 * The outcome of a request: which of the permissions were denied.
 */
public class MultiplePermissionsReport {

  private final List<PermissionDeniedResponse> deniedPermissionResponses = new ArrayList<>();

  /**
   * Package-private, so only code in the dexter package fills the report.
   */
  void addDeniedPermissionResponse(PermissionDeniedResponse response) {
    deniedPermissionResponses.add(response);
  }

  public List<PermissionDeniedResponse> getDeniedPermissionResponses() {
    return deniedPermissionResponses;
  }

  public boolean areAllPermissionsGranted() {
    return deniedPermissionResponses.isEmpty();
  }
}

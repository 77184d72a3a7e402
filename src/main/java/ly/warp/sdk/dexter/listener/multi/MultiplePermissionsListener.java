package ly.warp.sdk.dexter.listener.multi;

import java.util.List;

import ly.warp.sdk.dexter.MultiplePermissionsReport;
import ly.warp.sdk.dexter.PermissionToken;
import ly.warp.sdk.dexter.listener.PermissionRequest;

/**
 * Hears the outcome of a request for several permissions.
 */
public interface MultiplePermissionsListener {

  /**
   * The report lists the denied permissions; an empty list means every permission was granted.
   */
  void onPermissionsChecked(MultiplePermissionsReport report);

  /**
   * Some permissions were denied before; the listener may explain why they are needed, then goes
   * on through the token.
   */
  void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token);
}

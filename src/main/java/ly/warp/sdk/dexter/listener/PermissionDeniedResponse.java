/*
 * Holds the name of one denied permission, fixed when the response is built.
 */
package ly.warp.sdk.dexter.listener;

/**
 * A permission the user denied.
 */
public class PermissionDeniedResponse {

  private final String permissionName;

  public PermissionDeniedResponse(String permissionName) {
    this.permissionName = permissionName;
  }

  public String getPermissionName() {
    return permissionName;
  }
}

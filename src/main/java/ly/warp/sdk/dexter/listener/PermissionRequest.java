package ly.warp.sdk.dexter.listener;

/**
 * A permission about to be asked for.
 */
public class PermissionRequest {

  private final String name;

  /**
   * The name is the permission string, such as android.permission.CAMERA.
   */
  public PermissionRequest(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}

package ly.warp.sdk.dexter;

/**
 * A permission request ready to run.
 */
public interface DexterBuilder {

  /**
   * Checks the permissions and asks the user for those not granted yet; the listener hears the
   * outcome.
   */
  void check();
}

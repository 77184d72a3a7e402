package ly.warp.sdk.dexter.listener;

/**
 * Why a request could not run.
 */
public enum DexterError {
  /**
   * Another request is still waiting for the user.
   */
  REQUEST_ONGOING
}

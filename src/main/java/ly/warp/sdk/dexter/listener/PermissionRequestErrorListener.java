/*
 * Callback for requests that cannot run, given the DexterError reason.
 */
package ly.warp.sdk.dexter.listener;

public interface PermissionRequestErrorListener {

  void onError(DexterError error);
}

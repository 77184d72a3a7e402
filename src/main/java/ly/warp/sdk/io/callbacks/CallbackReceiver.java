package ly.warp.sdk.io.callbacks;

/**
 * Receives the outcome of an asynchronous SDK request.
 *
 * @param <T> the type of the successful result
 */
public interface CallbackReceiver<T> {

  /**
   * Called with the result when the request succeeded.
   */
  void onSuccess(T result);

  /**
   * Called when the request failed; positive codes come from the server, negative ones from the
   * client (see the RESULT_CODE constants of WarpConstants).
   */
  void onFailure(int errorCode);
}

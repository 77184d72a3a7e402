package ly.warp.sdk.io.callbacks;

/**
 * A {@link CallbackReceiver} whose failure callback does nothing, so callers override only what
 * they need.
 */
public abstract class SimpleCallbackReceiver<T> implements CallbackReceiver<T> {

  /**
   * Failures are dropped silently; override this to see the error code.
   */
  @Override
  public void onFailure(int errorCode) {
  }
}

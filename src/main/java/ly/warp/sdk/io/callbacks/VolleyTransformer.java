/*
 * Bridges Volley's listeners to a CallbackReceiver. Transport errors are mapped to SDK result
 * codes, and HTTP successes are checked further for a status field in the JSON body, so a reply
 * can still end in onFailure. With a null listener both paths return without logging.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.Warply;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyTransformer implements Response.Listener<JSONObject>, Response.ErrorListener {

  private static final String WARPLY_STATUS = "status";

  private final CallbackReceiver<JSONObject> mListener;

  public VolleyTransformer(CallbackReceiver<JSONObject> listener) {
    mListener = listener;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    if (mListener == null) {
      return;
    }
    // The known error types are checked first. Any other error carrying an HTTP response reports
    // that response's status code, e.g. 401, and otherwise the unknown code stays.
    int errorCode = WarpConstants.RESULT_CODE_UNKNOWN;
    if (NoConnectionError.class.isInstance(error)) {
      errorCode = WarpConstants.RESULT_CODE_NO_INTERNET;
    } else if (ParseError.class.isInstance(error)) {
      errorCode = WarpConstants.RESULT_CODE_PARSING_ERROR;
    } else if (ServerError.class.isInstance(error)) {
      errorCode = WarpConstants.RESULT_CODE_SERVER_ERROR;
    } else if (TimeoutError.class.isInstance(error)) {
      errorCode = WarpConstants.RESULT_CODE_TIMEOUT;
    } else if (error.networkResponse != null) {
      errorCode = error.networkResponse.statusCode;
    }
    WarpUtils.warn("[WARP Trace] Warply Connection Error: " + errorCode, error);
    mListener.onFailure(errorCode);
  }

  @Override
  public void onResponse(JSONObject response) {
    if (mListener == null) {
      return;
    }
    WarpUtils.log("**************** WARPLY Reponse *****************");
    WarpUtils.verbose("[WARP Trace] HTTP Web Id: " + WarpUtils.getWebId(Warply.INSTANCE.mContext.get()));
    if (response != null) {
      try {
        WarpUtils.log("[WARP Trace] Request: " + response.toString(2));
      } catch (JSONException e) {
        WarpUtils.warn("[WARP Trace] Failed conversting JSON to string", e);
      }
      WarpUtils.log("*************************************************");
      // optInt gives 0 when "status" is missing or not numeric, and that 0 is then compared like
      // any other status.
      int status = response.optInt(WARPLY_STATUS);
      if (status != WarpConstants.RESULT_CODE_SUCCESS) {
        // An invalid web id also resets the stored web id, but only once the SDK is initialized;
        // the failure is reported to the listener either way.
        if (status == WarpConstants.RESULT_CODE_INVALID_WEB_ID && Warply.isInitialized()) {
          Warply.resetWarplyWebId();
        }
        WarpUtils.log("************* WARPLY Request Error ********************");
        WarpUtils.log("[WARP Trace] Warply Request Error: " + status);
        WarpUtils.log("*******************************************************");
        mListener.onFailure(status);
        return;
      }
    }
    // A null response skips the status check entirely and reaches the listener as a success
    // carrying null.
    mListener.onSuccess(response);
  }
}

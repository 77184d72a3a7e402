/*
 * Volley JSON object request that adds the loyalty headers: the bundle id always, and the web id,
 * date and signature only once the app is registered.
 */
package ly.warp.sdk.io.request;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import ly.warp.sdk.utils.WarpUtils;

import org.json.JSONObject;

public class WarplyJsonObjectRequest extends JsonObjectRequest {

	public WarplyJsonObjectRequest(int method, String url,
			JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Body serialization and response parsing are left to JsonObjectRequest.
		super(method, url, jsonRequest, listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		final Map<String, String> headers = new HashMap<>();

		Context warplyContext = Warply.getWarplyContext();

		headers.put("loyalty-bundle-id", "android:" + warplyContext.getPackageName());

		if (WarpUtils.isRegisteredWarply(warplyContext)) {
			final String apiKey = WarpUtils.getApiKey(warplyContext);
			final String webId = WarpUtils.getWebId(warplyContext);

			// The same timestamp goes into the date header and the signed api key string, so both
			// match when the server checks the signature.
			final String now = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

			headers.put("loyalty-web-id", webId);
			headers.put("loyalty-date", now);
			headers.put("loyalty-signature", WarpUtils.produceSignature(apiKey + now));
		}

		return headers;
	}
}

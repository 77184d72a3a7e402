/*
 * Volley request that posts a JSON array body and parses the reply as a JSON object, adding the
 * loyalty headers to each call. Volley calls getHeaders when sending and parseNetworkResponse on
 * the raw reply; a parse failure reaches the error listener as a ParseError.
 */
package ly.warp.sdk.io.request;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import ly.warp.sdk.utils.WarpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyJsonArrayRequest extends JsonRequest<JSONObject> {

	/**
	 * Creates a new request with a JSON array body whose response is parsed
	 * as a JSON object.
	 */
	public WarplyJsonArrayRequest(int method, String url, JSONArray jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// A null array sends no body.
		super(method, url, ((jsonRequest == null) ? null : jsonRequest
				.toString()), listener, errorListener);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();

		Context warplyContext = Warply.getWarplyContext();

		headers.put("loyalty-bundle-id", "android:" + warplyContext.getPackageName());

		// Unregistered apps send only the bundle id header.
		if (WarpUtils.isRegisteredWarply(warplyContext)) {
			final String apiKey = WarpUtils.getApiKey(warplyContext);
			final String webId = WarpUtils.getWebId(warplyContext);

			// One timestamp feeds both the date header and the signed string, so the server can
			// recompute the signature from the api key plus the header value; formatting twice
			// could straddle a second and mismatch.
			final String now = DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()).toString();

			headers.put("loyalty-web-id", webId);
			headers.put("loyalty-date", now);
			headers.put("loyalty-signature", WarpUtils.produceSignature(apiKey + now));
		}

		return headers;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, with Volley's ISO-8859-1 default
			// when none is given.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException | JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

}

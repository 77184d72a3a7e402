/*
 * Robolectric tests that drive a VolleyTransformer directly, with no network, and read what it
 * passes to its callback. Setup initialises Warply on the Robolectric application and points the
 * callback at two fields. Each test calls onErrorResponse or onResponse, then reads mErrorCode or
 * mResult. Those fields keep their last value between calls within a test, so each assertion
 * checks the value written by the call just before it.
 */
package ly.warp.sdk;

import android.app.Application;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.VolleyTransformer;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * How answers and network errors become results and error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class VolleyTransformerTest {

    private Application mApp;
    private int mErrorCode;
    private JSONObject mResult;
    private VolleyTransformer mTransformer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Warply.getInitializer(mApp).init();
        mTransformer = new VolleyTransformer(new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                mResult = result;
            }

            @Override
            public void onFailure(int errorCode) {
                mErrorCode = errorCode;
            }
        });
    }

    /**
     * Sends the error through the transformer and returns the code the callback stored. If the
     * transformer reported success instead, the code from the previous call would come back
     * unchanged.
     */
    private int errorCodeOf(VolleyError error) {
        mTransformer.onErrorResponse(error);
        return mErrorCode;
    }

    @Test
    public void networkErrorsBecomeNegativeCodes() {
        assertEquals(-1, errorCodeOf(new NoConnectionError()));
        assertEquals(-2, errorCodeOf(new ParseError()));
        assertEquals(-3, errorCodeOf(new ServerError()));
        assertEquals(-5, errorCodeOf(new TimeoutError()));
        assertEquals(-6, errorCodeOf(new VolleyError()));
        // An error that carries a response is expected to report that response's HTTP status, here
        // 404, rather than a negative code.
        NetworkResponse notFound = new NetworkResponse(404, new byte[0], false, 0, Collections.<com.android.volley.Header>emptyList());
        assertEquals(404, errorCodeOf(new VolleyError(notFound)));
    }

    @Test
    public void statusDecidesTheOutcomeAndNineDropsTheWebId() throws Exception {
        mTransformer.onResponse(new JSONObject("{\"status\":1,\"context\":{}}"));
        assertNotNull(mResult);

        // A response with no status field is expected to fail with code 0.
        mTransformer.onResponse(new JSONObject("{\"context\":{}}"));
        assertEquals(0, mErrorCode);
        mTransformer.onResponse(new JSONObject("{\"status\":10}"));
        assertEquals(10, mErrorCode);

        WarplyPreferences preferences = new WarplyPreferences(mApp);
        // Saving a web id and API key first gives status 9 something to drop. The test then
        // expects the app to no longer count as registered.
        preferences.saveWebId("web");
        preferences.saveApiKey("key");
        mTransformer.onResponse(new JSONObject("{\"status\":9}"));
        assertEquals(9, mErrorCode);
        assertFalse(WarpUtils.isRegisteredWarply(mApp));
    }
}

/*
 * Checks that micro-app flags follow the stub's application_data. After init, the test polls until
 * OFFERS is active, which shows that application_data has been stored, and then checks the other
 * flags. It then turns OFFERS_ENABLED off in the stub, calls Warply.getContext, and waits for
 * onSuccess. After that, OFFERS must read as inactive, so a context fetch refreshes the stored
 * flags.
 */
package ly.warp.sdk;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.utils.constants.WarpConstants.MicroApp;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The micro-app flags follow the server's application_data.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPreferencesTest extends StubServerTest {

    @Test
    public void microAppFlagsFollowTheServer() throws Exception {
        TestUtils.initAndWait(mApp);
        TestUtils.waitUntil("application_data kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polled rather than asserted at once, because the flags may be stored after
                // onWarplyReady.
                return WarplyServerPreferencesManager.isMicroAppActive(MicroApp.OFFERS);
            }
        });
        assertTrue(WarplyServerPreferencesManager.isMicroAppActive(MicroApp.BEACONS));
        assertFalse(WarplyServerPreferencesManager.isMicroAppActive(MicroApp.LIFECYCLE_ANALYTICS));
        assertFalse(WarplyServerPreferencesManager.isMicroAppActive(MicroApp.USER_TAGGING));

        mStub.setAppData("OFFERS_ENABLED", false);
        // A one-slot array lets the anonymous callback set the flag.
        final boolean[] fetched = {false};
        Warply.getContext(new SimpleCallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                fetched[0] = true;
            }
        });
        TestUtils.waitUntil("context fetched", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fetched[0];
            }
        });
        // Checked only after onSuccess, when the refreshed application_data has been stored.
        assertFalse(WarplyServerPreferencesManager.isMicroAppActive(MicroApp.OFFERS));
    }
}

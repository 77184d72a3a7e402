package ly.warp.sdk;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J3: once registered, the device info reaches the server, signed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest extends StubServerTest {

    @Test
    public void deviceInfoReachesTheServer() throws Exception {
        TestUtils.initAndWait(mApp);

        TestUtils.waitUntil("device info at the stub", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mStub.lines("post device_info").isEmpty();
            }
        });
        JSONObject deviceInfo = StubServer.json(mStub.lines("post device_info").get(0));
        assertEquals("android", deviceInfo.getString("platform"));
        assertEquals("Disabled", deviceInfo.getString("registration_gcm"));
        assertEquals("35", deviceInfo.getString("android_os_api_level"));
        assertTrue(mStub.lines("refused").isEmpty());
    }
}

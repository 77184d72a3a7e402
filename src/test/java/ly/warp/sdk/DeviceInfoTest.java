/*
 * Checks that once the SDK is initialized it posts device info carrying the advertising id it
 * fetched from a Play services service. Before init, the test registers a fake service in the
 * shadow package manager, matches it to the start action, and hands back AdvertisingIdBinder when
 * the service is bound. It then waits for a device_info post at the stub, parses the first one,
 * and checks its fields. It also checks that the stub logged no refused line.
 */
package ly.warp.sdk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Once registered, the device info reaches the server, signed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest extends StubServerTest {

    /**
     * Play services' advertising-id service, as the SDK calls it over its binder.
     */
    private static class AdvertisingIdBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Reads the interface token the caller writes first and throws SecurityException if it
            // differs, so a call made with a wrong descriptor fails.
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            // The caller's proxy reads the exception status before the payload, so this must
            // precede the reply data.
            reply.writeNoException();
            // Transaction code 1 gets the id string; any other code gets the int 1, and the test
            // later expects opt_out_of_interest_based_ads_enabled to be true.
            if (code == 1) {
                reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
            } else {
                reply.writeInt(1);
            }
            return true;
        }
    }

    @Test
    public void deviceInfoReachesTheServer() throws Exception {
        String action = "com.google.android.gms.ads.identifier.service.START";
        ComponentName service = new ComponentName("com.google.android.gms", "AdvertisingIdService");
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        // A bindService with an intent equal to this one, carrying the action and the package,
        // receives the binder above.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(service.getPackageName()), service, new AdvertisingIdBinder());
        // The fake service must be set up before init, since init is what leads to the device info
        // post.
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
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", deviceInfo.getString("advertising_id"));
        assertTrue(deviceInfo.getBoolean("opt_out_of_interest_based_ads_enabled"));
        assertTrue(mStub.lines("refused").isEmpty());
    }
}

/*
 * Checks that push registration results reach the SDK: a registration id is stored and sent in
 * device_info, an unregistration empties both, and an error is logged. setUp sets the sender id
 * before init, so init starts a REGISTER service intent carrying it. receiveRegistration sends a
 * REGISTRATION broadcast addressed to the app's package and category, idles so the receiver runs,
 * and then runs the WarpIntentService that the receiver started. The stub's printed device_info
 * lines and WarpUtils.getRegistrationGCM are then compared.
 */
package ly.warp.sdk;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import ly.warp.sdk.services.WarpIntentService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration results reach the SDK (registered, unregistered, error), and the id
 * goes out with the device info.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest extends StubServerTest {

    @Before
    public void setUp() throws Exception {
        WarpConstants.GCM_SENDER_ID = "123456789";
        TestUtils.initAndWait(mApp);
    }

    @After
    public void tearDown() throws Exception {
        // Reset afterwards so later tests in the same JVM see no sender id.
        WarpConstants.GCM_SENDER_ID = null;
    }

    private void receiveRegistration(Intent registration) {
        // The package and category make the broadcast reach only this app's receiver.
        mApp.sendBroadcast(registration.setPackage(mApp.getPackageName()).addCategory(mApp.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TestUtils.runStartedService(mApp, WarpIntentService.class);
    }

    @Test
    public void registrationIdGoesOutWithTheDeviceInfo() throws Exception {
        // init asked the push service for an id
        Intent request = shadowOf(mApp).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("123456789", request.getStringExtra("sender"));
        // Clears the REGISTER start, leaving only starts caused by the registration broadcasts.
        shadowOf(mApp).clearStartedServices();

        receiveRegistration(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "reg-42"));
        // Any device_info line with the id will do, since earlier device_info posts may not carry
        // it.
        TestUtils.waitUntil("device info with the id", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (String line : mStub.lines("post device_info")) {
                    if ("reg-42".equals(StubServer.json(line).getString("registration_gcm"))) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertEquals("reg-42", WarpUtils.getRegistrationGCM(mApp));

        // unregistered: the id is dropped and the device info goes out without it
        final int deviceInfos = mStub.lines("post device_info").size();
        receiveRegistration(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "true"));
        TestUtils.waitUntil("device info without the id", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<String> lines = mStub.lines("post device_info");
                return lines.size() > deviceInfos
                        && "".equals(StubServer.json(lines.get(lines.size() - 1)).getString("registration_gcm"));
            }
        });
        assertEquals("", WarpUtils.getRegistrationGCM(mApp));
    }

    @Test
    public void registrationErrorIsReported() throws Exception {
        shadowOf(mApp).clearStartedServices();
        receiveRegistration(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // The error only shows up in the SDK's log, so the test waits on that message.
        TestUtils.waitUntil("the failure logged", TestUtils.logged("Push registration failed with error: -1"));
        // A failed registration must leave the stored id empty.
        assertEquals("", WarpUtils.getRegistrationGCM(mApp));
    }
}

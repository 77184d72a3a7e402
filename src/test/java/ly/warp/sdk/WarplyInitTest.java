/*
 * Robolectric tests of the Warply initializer against a local StubServer, which is created before
 * each test and stopped after it. The success test starts the stub, waits for initialisation, then
 * checks the ready flag, the registration and the register lines the stub logged for the device's
 * web id. The timeout test never starts the stub, so nothing answers, and it waits for the ready
 * callback to report a timeout.
 */
package ly.warp.sdk;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import ly.warp.sdk.utils.WarpUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Initialising registers the device with the server and reports ready, or times out.
 */
@RunWith(RobolectricTestRunner.class)
public class WarplyInitTest {

    private Application mApp;
    private StubServer mStub;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mStub = new StubServer(mApp);
    }

    @After
    public void tearDown() throws Exception {
        mStub.stop();
    }

    @Test
    public void initRegistersTheDeviceAndCallsReady() throws Exception {
        mStub.start();
        TestUtils.initAndWait(mApp);

        assertTrue(Warply.isInitialized());
        assertTrue(WarpUtils.isRegisteredWarply(mApp));
        // The count must be exactly one, so a retried or repeated registration would make this
        // assertion fail.
        assertEquals(1, mStub.lines("register web_id=" + WarpUtils.getWebId(mApp)).size());
    }

    @Test
    public void initTimesOutWhenTheServerNeverAnswers() throws Exception {
        final TestUtils.ReadyCallback callback = new TestUtils.ReadyCallback();
        Warply.getInitializer(mApp, callback).init();
        // three attempts of 20 s each
        Thread.sleep(60000);
        // After the sleep, waitUntil polls until timedOut is set. Both ready and the registration
        // must then still be false.
        TestUtils.waitUntil("onWarplyInitTimeOut", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return callback.timedOut;
            }
        });
        assertFalse(callback.ready);
        assertFalse(WarpUtils.isRegisteredWarply(mApp));
    }
}

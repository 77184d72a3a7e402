package ly.warp.sdk;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * A test that runs the SDK against the stub server: a stub of its own for each test, on the test
 * app's BaseUrl.
 */
public abstract class StubServerTest {

    protected Application mApp;
    protected StubServer mStub;

    @Before
    public void startStub() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // A new stub for every test, with a fresh copy of the data.
        mStub = new StubServer(mApp).start();
    }

    @After
    public void stopStub() throws Exception {
        // Stopping frees the port for the next test.
        mStub.stop();
    }
}

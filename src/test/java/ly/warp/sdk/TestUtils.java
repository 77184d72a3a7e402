package ly.warp.sdk;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import ly.warp.sdk.io.callbacks.WarplyReadyCallback;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waiting for what the SDK does on its threads and on the main looper, under Robolectric.
 */
public class TestUtils {

    /**
     * Runs the main looper until the condition holds, or fails after 15 s.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // the looper's clock follows the wait, so delayed posts run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Initialises the SDK from the context and waits for the ready callback.
     */
    public static ReadyCallback initAndWait(Context context) throws Exception {
        final ReadyCallback callback = new ReadyCallback();
        Warply.getInitializer(context, callback).init();
        waitUntil("onWarplyReady", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return callback.ready;
            }
        });
        return callback;
    }

    /**
     * Gives the test app a launcher icon, as every app has; the SDK's progress logo shows it.
     */
    public static void setLauncherIcon(Context context) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.icon = android.R.drawable.sym_def_app_icon;
    }

    public static class ReadyCallback implements WarplyReadyCallback {
        public volatile boolean ready;
        public volatile boolean timedOut;
        public volatile boolean permissionsDenied;

        @Override
        public void onWarplyReady() {
            ready = true;
        }

        @Override
        public void onWarplyInitTimeOut() {
            timedOut = true;
        }

        @Override
        public void onWarplyPermissionsDenied() {
            permissionsDenied = true;
        }
    }
}

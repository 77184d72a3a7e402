package ly.warp.sdk;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

import ly.warp.sdk.io.callbacks.WarplyReadyCallback;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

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
        // Fails after 15 s of wall time.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what);
            }
            // the looper's clock follows the wait, so delayed posts run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep lets the SDK's own threads make progress between looper runs.
            Thread.sleep(10);
        }
    }

    /**
     * Initialises the SDK from the context and waits for the ready callback.
     */
    public static ReadyCallback initAndWait(Context context) throws Exception {
        final ReadyCallback callback = new ReadyCallback();
        // This uses plain init, not initWithPermissions, so no permission activity is involved.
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
     * @return whether the SDK has logged a message containing the text
     */
    public static Callable<Boolean> logged(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only messages under the "WarplySDK" tag count.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WarplySDK")) {
                    if (item.msg.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Lays the view out by hand, 480 px wide and the given height tall.
     */
    public static void layout(View view, int height) {
        // EXACTLY specs force the view to exactly 480 by height pixels, whatever it asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    /**
     * Gives the test app a launcher icon, as every app has; the SDK's progress logo shows it.
     */
    public static void setLauncherIcon(Context context) {
        // The package info is changed in place, so the icon lasts for the rest of the test.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.icon = android.R.drawable.sym_def_app_icon;
    }

    /**
     * Gives the test app a launcher activity, as every app has, and returns it.
     */
    public static ComponentName addLauncherActivity(Context context) {
        // The activity is not declared anywhere; it exists only through the package manager
        // shadow.
        ComponentName launcher = new ComponentName(context.getPackageName(), "ly.warp.sdk.app.MainActivity");
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN and LAUNCHER filter is what makes it the app's launcher activity.
        packageManager.addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    /**
     * Runs the next start of the service the SDK asked for, as the system would, and returns it.
     */
    public static <T extends Service> T runStartedService(Context context, Class<T> serviceClass) {
        ShadowApplication application = shadowOf((Application) context.getApplicationContext());
        // Every started service is taken off the queue up to the match, so starts of other
        // services are dropped.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                // The service is created, then started with flags 0 and startId 1, as the system
                // would.
                return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
            }
        }
        fail(serviceClass.getSimpleName() + " was not started");
        // Never reached, because fail throws.
        return null;
    }

    public static class ReadyCallback implements WarplyReadyCallback {
        /**
         * The flags are volatile because the SDK sets them on its own threads while the test polls
         * them.
         */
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

/*
 * Runs the location service against the stub server in one long scenario, changing one
 * application_data value at a time and polling until the SDK's checks pick it up;
 * FEATURES_CHECK_INTERVAL is set to 1, so those checks come about every second. reportLocation
 * fakes a passive-provider fix and idles the main looper so LocationChangedReceiver starts the
 * service. It then hands that start intent to the shared mService by hand. The Callable helpers
 * read either the shadow LocationManager's registered requests or the stub's printed tracking
 * lines, and TestUtils.waitUntil polls them. mLocations must be set before any helper or
 * reportLocation runs, and mService is swapped for a new instance midway.
 */
package ly.warp.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.Callable;

import ly.warp.sdk.receivers.ConnectivityChangedReceiver;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.services.UpdateUserLocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location reporting and geofencing, ruled by the server's application_data.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReportingTest extends StubServerTest {

    /**
     * The test expects INSIDE to be tracked while geofencing is on, OUTSIDE not to be, and
     * FAR_OUTSIDE to be tracked only once geofencing is off.
     */
    private static final double[] INSIDE = {37.9756, 23.7349};
    private static final double[] OUTSIDE = {37.9990, 23.8000};
    private static final double[] FAR_OUTSIDE = {37.9500, 23.9000};

    private ShadowLocationManager mLocations;
    private UpdateUserLocationService mService;
    /**
     * Counts the fixes sent so far, so each fix is stamped later than the one before.
     */
    private int mFixes;

    /**
     * The platform reports a location: the receiver starts the service with it.
     */
    private void reportLocation(double[] point) {
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(point[0]);
        location.setLongitude(point[1]);
        // fixes 61 s apart, past the request's minimum time
        mFixes++;
        // Both wall time and elapsed realtime move forward by 61 s per fix; for example, the third
        // fix is stamped 183000 ms (183000000000 ns) ahead.
        location.setTime(System.currentTimeMillis() + mFixes * 61000L);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + mFixes * 61000000000L);
        mLocations.simulateLocation(LocationManager.PASSIVE_PROVIDER, location);
        // Idling lets the broadcast reach the receiver; without it there is no started service,
        // and start would be null on the next line.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(UpdateUserLocationService.class.getName(), start.getComponent().getClassName());
        // Runs the start on the existing mService, so the fences and settings it already holds
        // stay in use.
        mService.onStartCommand(start, 0, 2);
    }

    private Callable<Boolean> trackedPoints(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Uses exact equality, so once a second point is tracked, trackedPoints(1) turns
                // false.
                return mStub.lines("post geofencing {\"action\":\"tracking\"").size() == count;
            }
        };
    }

    private Callable<Boolean> updatesAskedFor(final boolean asked) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // When asked is true, this holds only if passive-provider pending intents are
                // registered; when false, only if none are.
                return asked != mLocations.getLocationUpdatePendingIntents(LocationManager.PASSIVE_PROVIDER).isEmpty();
            }
        };
    }

    private Callable<Boolean> distance(final float metres) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads only the first passive request, so at least one must be registered, or
                // get(0) throws.
                return metres == mLocations.getLocationRequests(LocationManager.PASSIVE_PROVIDER).get(0).getMinUpdateDistanceMeters();
            }
        };
    }

    @Test
    public void reportingFollowsTheServerSettings() throws Exception {
        // foreground passive reporting with geofencing, checked every second
        mStub.setAppData("FEATURES_CHECK_INTERVAL", 1);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        mLocations = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        // a new process: no location broadcast has come yet
        LocationChangedReceiver.wClient = null;
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Initialising from a resumed activity lets the SDK see the app in the foreground.
        TestUtils.initAndWait(activity.get());

        // the SDK started the first round
        mService = TestUtils.runStartedService(mApp, UpdateUserLocationService.class);
        TestUtils.waitUntil("passive updates asked for", updatesAskedFor(true));
        // 100 m is the distance the stub's data gives before any change.
        assertEquals(100f, mLocations.getLocationRequests(LocationManager.PASSIVE_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);

        // the fences come before any fix, so the first fix inside one is tracked
        TestUtils.waitUntil("the fences", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mService.getGeofences() != null;
            }
        });
        // Sent only after the fences have arrived, so this fix can be matched against them.
        reportLocation(INSIDE);
        TestUtils.waitUntil("the point inside a fence", trackedPoints(1));
        assertEquals(INSIDE[0], StubServer.json(mStub.lines("post geofencing {\"action\":\"tracking\"").get(0)).getDouble("lat"), 0);
        reportLocation(OUTSIDE);
        // Waits and idles so any tracking post for OUTSIDE would have gone out; the count must
        // still be 1.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(trackedPoints(1).call());

        // with geofencing off every point goes
        mStub.setAppData("GEOFENCING_POIS_ENABLED", false);
        TestUtils.waitUntil("geofencing off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mService.isGeofencingEnabled();
            }
        });
        reportLocation(FAR_OUTSIDE);
        TestUtils.waitUntil("the point outside", trackedPoints(2));

        // foreground reporting stops in the background and starts again back in the foreground
        activity.pause().stop();
        TestUtils.waitUntil("updates removed in the background", updatesAskedFor(false));
        activity.start();
        TestUtils.waitUntil("updates asked for again in the foreground", updatesAskedFor(true));

        // a server without a minimum time: a minute
        mStub.setAppData("ANDROID_FOREGROUND_MIN_TIME_FILTER", null);
        mStub.setAppData("ANDROID_FOREGROUND_MIN_DISTANCE_FILTER", 200);
        TestUtils.waitUntil("the new distance", distance(200));
        assertEquals(60000, mLocations.getLocationRequests(LocationManager.PASSIVE_PROVIDER).get(0).getMinUpdateIntervalMillis());

        // a destroyed service checks no more
        shadowOf(android.os.Looper.getMainLooper()).idle();
        mService.onDestroy();
        mStub.setAppData("ANDROID_FOREGROUND_MIN_DISTANCE_FILTER", 300);
        // About two check intervals pass after the destroy; the request must still show 200 m.
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(distance(200).call());
        // A freshly created service, with no start command, still picks up the 300 m set while no
        // service was running.
        mService = Robolectric.buildService(UpdateUserLocationService.class).create().get();
        TestUtils.waitUntil("the new service's distance", distance(300));

        // with both modes off reporting stops for good, though the server turns it on again
        mStub.setAppData("ANDROID_LOCATION_FOREGROUND_MODE", 0);
        // With the foreground mode at 0 the updates go; the values set afterwards must not bring
        // them back, because the service stops itself.
        TestUtils.waitUntil("updates removed", updatesAskedFor(false));
        mStub.setAppData("ANDROID_LOCATION_FOREGROUND_MODE", 1);
        mStub.setAppData("ANDROID_FOREGROUND_MIN_DISTANCE_FILTER", 400);
        TestUtils.waitUntil("the service ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(mService).isStoppedBySelf();
            }
        });
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(updatesAskedFor(false).call());
        // Stopping for good also disables the connectivity receiver's component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mApp.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(mApp, ConnectivityChangedReceiver.class)));
    }
}

package ly.warp.sdk.utils.managers;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import ly.warp.sdk.Warply;
import ly.warp.sdk.receivers.ConnectivityChangedReceiver;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;

/**
 * Asks the platform for location updates, delivered as broadcasts to
 * {@link LocationChangedReceiver}.
 */
public class WarplyLocationManager {

    /**
     * The application context while the app itself runs the manager; null in a process woken only
     * by a broadcast.
     */
    public static Context waprplyContext;

    /**
     * Null until instantiateLocationManager runs; until then startReportingLocation only logs and
     * returns.
     */
    private static LocationManager mLocationManager;

    public static LocationManager getLocationManager() {
        return mLocationManager;
    }

    public static void instantiateLocationManager() {
        // Needs the Warply context to be set already.
        mLocationManager = (LocationManager) Warply.getWarplyContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks for updates from the provider, at most every minTime ms and minDistance metres, and
     * lets the connectivity receiver restart reporting again.
     */
    public static void startReportingLocation(Context context, String provider, long minTime, float minDistance) {
        if (mLocationManager == null) {
            WarpUtils.log("[WARP Trace] Location manager not instantiated");
            return;
        }
        try {
            mLocationManager.requestLocationUpdates(provider, minTime, minDistance, getLocationChangedIntent(context));
            // DEFAULT returns the receiver to its manifest state, which undoes an earlier
            // disableConnectivityChangedReceiver.
            setConnectivityChangedReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
            WarpUtils.log("[WARP Trace] Reporting location from " + provider);
        } catch (SecurityException | IllegalArgumentException e) {
            WarpUtils.warn("[WARP Trace] Cannot report location from " + provider, e);
        }
    }

    public static void stopReportingLocation(Context context) {
        // Uses the context's own service rather than mLocationManager, so stopping works even
        // where the manager was never instantiated.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getLocationChangedIntent builds an equal PendingIntent each time, so this removes the
        // one registered by startReportingLocation.
        locationManager.removeUpdates(getLocationChangedIntent(context));
        WarpUtils.log("[WARP Trace] Location reporting stopped");
    }

    /**
     * Location reporting is off for good: the connectivity receiver no longer restarts it, and the
     * reporting service ends at its next check.
     */
    public static void disableConnectivityChangedReceiver(Context context) {
        setConnectivityChangedReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        // The stored "off" is what the reporting service checks before it ends.
        new WarplyPreferences(context).saveUpdateLocationServiceStatus("off");
    }

    private static void setConnectivityChangedReceiverState(Context context, int state) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, ConnectivityChangedReceiver.class), state, PackageManager.DONT_KILL_APP);
    }

    private static PendingIntent getLocationChangedIntent(Context context) {
        // Same request code 0 and same component on every call, so FLAG_UPDATE_CURRENT hands back
        // one shared PendingIntent.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, LocationChangedReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

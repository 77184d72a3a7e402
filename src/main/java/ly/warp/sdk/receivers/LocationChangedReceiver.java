package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import ly.warp.sdk.Warply;
import ly.warp.sdk.services.UpdateUserLocationService;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.managers.WarplyLocationManager;

/**
 * Location changed receiver
 */
public class LocationChangedReceiver extends BroadcastReceiver {
    protected static String TAG = "LocationChangedReceiver";
    public static boolean isAppShutDown = false;
    public static Warply wClient=null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Recomputed on every broadcast: a null manager context is taken to mean the app process
        // is not running in the foreground.
        isAppShutDown = (WarplyLocationManager.waprplyContext == null);
        // The receiver can fire in a fresh process, so the SDK is initialized once per process
        // before anything else uses it.
        if (wClient == null) {
            Warply.getInitializer(context).init();
            wClient = Warply.INSTANCE;
        }

        // Determine the action of the Receiver
        if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
            // Check if the provider is disabled
            if (!intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true)) {
                // In here, the provider is disabled
                Intent positionDisabledIntent = new Intent("ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED");
                context.sendBroadcast(positionDisabledIntent);
            }
        }

        // A single intent may carry both a provider flag and a location, so the two checks are
        // independent rather than else-if.
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            WarplyPreferences preferences = new WarplyPreferences(context);
            // Recorded before the service starts so the "on" status is already saved when the
            // service reads preferences.
            preferences.saveUpdateLocationServiceStatus("on");

            // The extra is read through getExtras(), so this assumes the extras bundle is present
            // whenever the key check passed.
            Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);

            Intent intentCheckLocation = new Intent(context, UpdateUserLocationService.class)
                    .putExtra("LOCATION_KEY", location);
            context.startService(intentCheckLocation);
        }
    }
}

/*
 * Reacts to connectivity broadcasts: when the active network is connected it re-runs the SDK
 * initializer, records the location service as on and starts UpdateUserLocationService.
 */
package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ly.warp.sdk.Warply;
import ly.warp.sdk.services.UpdateUserLocationService;
import ly.warp.sdk.utils.WarplyPreferences;

/**
 * Restarts the location reporting service when the network returns; disabled while location
 * reporting is off.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // No active network gives null, and a network that is present but not connected is ignored
        // too, so nothing runs while offline.
        if (network != null && network.isConnected()) {
            Warply.getInitializer(context).init();
            new WarplyPreferences(context).saveUpdateLocationServiceStatus("on");
            context.startService(new Intent(context, UpdateUserLocationService.class));
        }
    }
}

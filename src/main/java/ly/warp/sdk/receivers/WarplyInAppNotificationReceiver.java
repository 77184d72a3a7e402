package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ly.warp.sdk.services.WarpInAppNotificationService;

/**
 * The target of the local notification alarms: hands the alarm's extras to
 * {@link WarpInAppNotificationService}, which shows the notification.
 */
public class WarplyInAppNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // putExtras copies only the alarm's extras, so the service gets them without the alarm's
        // action.
        context.startService(new Intent(context, WarpInAppNotificationService.class).putExtras(intent));
    }
}

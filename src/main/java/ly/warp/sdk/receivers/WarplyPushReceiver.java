package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ly.warp.sdk.services.WarpIntentService;
import ly.warp.sdk.utils.WarplyProperty;

/**
 * Takes the push service's broadcasts (messages and registration results) and hands them to the
 * app's service labelled warply_custom_gcm_intent_service, or else to {@link WarpIntentService}.
 */
public class WarplyPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String serviceClassName = WarplyProperty.getCustomPushServiceClassName(context);
        // This is null when the app names no custom push service.
        if (serviceClassName == null) {
            serviceClassName = WarpIntentService.class.getName();
        }
        // Copying keeps the push service's action and extras, which GCMBaseIntentService
        // dispatches on; only the target class changes.
        Intent service = new Intent(intent).setClassName(context, serviceClassName);
        context.startService(service);
    }
}

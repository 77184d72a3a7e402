/*
 * Dispatches push-service intents by action: received messages go to onMessage, while registration
 * results are sorted into unregistered, registered or error and stored in WarplyPreferences before
 * the matching abstract callback runs. Subclasses supply the four callbacks, and IntentService
 * runs onHandleIntent on its worker thread, one intent at a time.
 */
package ly.warp.sdk.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;

/**
 * Handles what the push service delivers: messages, and the results of asking for a
 * registration id.
 */
public abstract class GCMBaseIntentService extends IntentService {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String EXTRA_ERROR = "error";

    /**
     * The sender id only goes into the worker thread's name.
     */
    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, as are actions other than the two below.
        if (intent == null) {
            return;
        }
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            handleRegistration(intent);
        }
    }

    private void handleRegistration(Intent intent) {
        WarplyPreferences preferences = new WarplyPreferences(this);
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        // The unregistered flag is tested first, so it wins over a registration id in the same
        // intent; the old id is read before being cleared to "" so the callback still gets it.
        if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
            String oldRegistrationId = preferences.getRegistrationGCM();
            preferences.saveRegistrationGCM("");
            onUnregistered(this, oldRegistrationId);
        } else if (registrationId != null) {
            preferences.saveRegistrationGCM(registrationId);
            onRegistered(this, registrationId);
        } else {
            WarpUtils.log("[WARP Trace] Push registration error: " + error);
            onError(this, error);
        }
    }

    /**
     * A push message arrived; its data are the intent's extras.
     */
    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /**
     * The push service gave this registration id, already kept for WarpUtils.getRegistrationGCM.
     */
    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}

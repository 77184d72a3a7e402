/*
 * Opens one campaign's page full screen. The intent carries the session uuid, and onCreate hands
 * it to a new WarpView that fills the activity.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ly.warp.sdk.views.WarpView;

/**
 * Shows one campaign's page, for the session uuid it was started with.
 */
public class WarpViewActivity extends Activity {

    private static final String EXTRA_SESSION_UUID = "session_uuid";
    private static final String EXTRA_SOURCE = "source";

    public static Intent createIntentFromSessionUUID(Context context, String sessionUUID) {
        return createIntentFromSessionUUID(context, sessionUUID, null);
    }

    /**
     * @param source where the campaign was opened from, e.g. "from_notification_status"
     */
    public static Intent createIntentFromSessionUUID(Context context, String sessionUUID, String source) {
        Intent intent = new Intent(context, WarpViewActivity.class)
                .putExtra(EXTRA_SESSION_UUID, sessionUUID)
                .putExtra(EXTRA_SOURCE, source);
        // Starting an activity from a context that is not an activity, such as a service or a
        // receiver, needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WarpView warpView = new WarpView(this);
        setContentView(warpView);
        // A missing extra passes null to loadWarpSessionUUID.
        warpView.loadWarpSessionUUID(getIntent().getStringExtra(EXTRA_SESSION_UUID));
    }
}

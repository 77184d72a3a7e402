/*
 * Checks that pushes become notifications. A campaign push (loyalty-action "0" with a
 * session_uuid) opens WarpViewActivity and sends an NB_PushReceived analytics event. Another
 * action shows a default notification that opens the app's launcher activity. receivePush sends a
 * RECEIVE broadcast addressed to the package, idles so the receiver starts WarpIntentService, runs
 * that service, and waits until exactly one notification is posted. setUp initialises the SDK and
 * takes the shadow NotificationManager that receivePush reads.
 */
package ly.warp.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.services.WarpIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes become notifications; a campaign's opens it, others reach onPushReceived.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends StubServerTest {

    /**
     * The same UUID is sent in the push and expected both in the tap intent and in the analytics
     * line.
     */
    private static final String UUID = "8a24d6e1f09b4b7c93e5a2c18d7f6b30";

    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        TestUtils.initAndWait(mApp);
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Sends the push as the push service would, and runs the service the receiver starts.
     */
    private Notification receivePush(Intent push) throws Exception {
        // The package and category address the broadcast to this app, as a push delivery would be.
        mApp.sendBroadcast(push.setPackage(mApp.getPackageName()).addCategory(mApp.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TestUtils.runStartedService(mApp, WarpIntentService.class);
        TestUtils.waitUntil("the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exact equality, so the helper returns only after the one notification for this
                // push has been posted.
                return mNotifications.size() == 1;
            }
        });
        return mNotifications.getAllNotifications().get(0);
    }

    @Test
    public void campaignPushOpensTheCampaignAndIsLogged() throws Exception {
        Notification notification = receivePush(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("loyalty-action", "0").putExtra("session_uuid", UUID)
                .putExtra("alert", "Cinema night").putExtra("subtitle", "Two tickets for one")
                .putExtra("style", "big_text").putExtra("big_text", "Every Tuesday in June")
                .putExtra("color", "#FF0000"));

        assertEquals("Cinema night", notification.extras.getString(Notification.EXTRA_TITLE));
        // The big_text style puts the big_text extra into EXTRA_BIG_TEXT, while the alert becomes
        // the title.
        assertEquals("Every Tuesday in June", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The color extra "#FF0000" is expected to come through as Color.RED.
        assertEquals(Color.RED, notification.color);
        // Masking with the ongoing flag gives 0, so the notification can be dismissed.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("warply_channel", notification.getChannelId());
        assertEquals(android.R.drawable.btn_star, notification.getSmallIcon().getResId());
        // getSavedIntent reads the intent wrapped in the PendingIntent, and the next line checks
        // that the wrapper starts an activity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(WarpViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(UUID, tap.getStringExtra("session_uuid"));

        TestUtils.waitUntil("the received-push event", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String line : mStub.lines("post inapp_analytics")) {
                    // A substring match, so other fields on the same analytics line do not matter.
                    if (line.contains("NB_PushReceived:" + UUID)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void otherPushShowsTheDefaultNotification() throws Exception {
        // The launcher activity has to exist before the push arrives, because the default
        // notification opens it.
        android.content.ComponentName launcher = TestUtils.addLauncherActivity(mApp);
        Notification notification = receivePush(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("loyalty-action", "2").putExtra("alert", "Your points were updated"));

        assertEquals("Your points were updated", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        // Masking keeps only the auto-cancel bit, which must be set.
        assertEquals(NotificationCompat.FLAG_AUTO_CANCEL, notification.flags & NotificationCompat.FLAG_AUTO_CANCEL);
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        // a push without a payload has none
        assertNull(new WarpIntentService().getPayload(new Bundle()));
    }
}

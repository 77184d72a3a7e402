/*
 * Checks that WarpInAppNotificationService schedules a repeating alarm under a given id, that
 * firing it posts a notification under that id which opens the app's launcher activity, and that
 * cancelling removes the alarm. The test fires the alarm itself by sending its PendingIntent,
 * idles the main looper and lets TestUtils run the started service, then polls the notification
 * manager. It uses the Robolectric application directly, with no stub server.
 */
package ly.warp.sdk;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

import ly.warp.sdk.services.WarpInAppNotificationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local notifications on a repeating alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppNotificationTest {

    @Test
    public void alarmPostsANotificationThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The notification's content intent is expected to target this launcher component.
        ComponentName launcher = TestUtils.addLauncherActivity(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 5 is what checkIfAlarmIsActive and the notification lookup use; 60000 ms is the
        // repeat interval checked below.
        WarpInAppNotificationService.createInAppNotificationAlarm(app, 5, 60000, "Title", "Subtitle", true);
        assertTrue(WarpInAppNotificationService.checkIfAlarmIsActive(app, 5));
        // The only alarm scheduled in this environment, so the next one is the one just created.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());

        // fired as the alarm would
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Robolectric records a started service but does not run it, so TestUtils runs it after
        // the broadcast has been handled.
        TestUtils.runStartedService(app, WarpInAppNotificationService.class);
        TestUtils.waitUntil("the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The notification is posted under the tag "notification" and the same id as the
                // alarm.
                return shadowOf(notifications).getNotification("notification", 5) != null;
            }
        });
        Notification notification = shadowOf(notifications).getNotification("notification", 5);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        WarpInAppNotificationService.cancelInAppNotificationAlarm(app, 5);
        assertFalse(WarpInAppNotificationService.checkIfAlarmIsActive(app, 5));
        // Null shows the alarm was removed from AlarmManager itself, not only from what
        // checkIfAlarmIsActive reports.
        assertNull(alarms.getNextScheduledAlarm());
    }
}

/*
 * Posts local notifications driven by AlarmManager rather than by pushes.
 * createInAppNotificationAlarm schedules a repeating broadcast to WarplyInAppNotificationReceiver
 * carrying uid, title, subtitle and heads-up flag under the KEY_ constants. onHandleIntent reads
 * the same extras and posts a notification whose tap opens the app's launcher activity. The uid is
 * the shared key: it is the request code of both the alarm and the tap PendingIntents and the
 * notification id, so cancel and check rebuild the same PendingIntent from it.
 */
package ly.warp.sdk.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import ly.warp.sdk.receivers.WarplyInAppNotificationReceiver;
import ly.warp.sdk.utils.WarplyProperty;

public class WarpInAppNotificationService extends WarpBaseIntentService {

    /**
     * Fixed tag, so each uid maps to a single notification slot.
     */
    private final String TAG_NOTIFICATION = "notification";

    public static final String KEY_UID = "uid";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_HEADS_UP = "heads_up";
    public static final String KEY_BUTTON = "button";

    @Override
    public void onPushReceived (Context context, int action, Bundle extras) { }

    public WarpInAppNotificationService() {
        // Passes this name to the base class's sender-id constructor.
        super("WarpInAppNotificationService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A missing uid falls back to 0, which then serves as both request code and notification
        // id.
        int uid = intent.getIntExtra(KEY_UID, 0);
        String title = intent.getStringExtra(KEY_TITLE);
        String subtitle =  intent.getStringExtra(KEY_SUBTITLE);
        boolean headsUp =  intent.getBooleanExtra(KEY_HEADS_UP, false);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        PackageManager pm = this.getPackageManager();

        builder.setContentTitle(title);
        builder.setContentText(subtitle);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(this));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        // Heads-up requests get high priority; all others get default priority.
        if(headsUp){
            builder.setPriority(Notification.PRIORITY_HIGH);
        } else {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        // FLAG_UPDATE_CURRENT with request code uid refreshes the extras of an existing tap intent
        // for the same uid, so the title and subtitle stay current.
        builder.setContentIntent(PendingIntent.getActivity(
                this,
                uid,
                pm.getLaunchIntentForPackage(getPackageName())
                        .putExtra(KEY_UID, uid)
                        .putExtra(KEY_TITLE, title)
                        .putExtra(KEY_SUBTITLE, subtitle),
                PendingIntent.FLAG_UPDATE_CURRENT)
        );

        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.flags = NotificationCompat.FLAG_AUTO_CANCEL;
        // Each firing with the same uid replaces the previous notification rather than stacking a
        // new one.
        notifyMgr.notify(TAG_NOTIFICATION, uid, notification);
    }

    public static void createInAppNotificationAlarm(Context context, @NonNull int uid, long interval, String title, String subtitle, boolean headsUp) {
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                uid,
                new Intent(context, WarplyInAppNotificationReceiver.class)
                        .putExtra(KEY_UID, uid)
                        .putExtra(KEY_TITLE, title)
                        .putExtra(KEY_SUBTITLE, subtitle)
                        .putExtra(KEY_HEADS_UP, headsUp),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first broadcast fires immediately, then repeats every interval milliseconds and
        // wakes the device; 3600000 repeats hourly. Scheduling again with the same uid replaces
        // the existing alarm, because the PendingIntent matches.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pi);
    }

    public static void cancelInAppNotificationAlarm(Context context, @NonNull int uid) {
        // Extras play no part in PendingIntent matching, so the uid request code plus the receiver
        // component identify the scheduled broadcast.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                uid,
                new Intent(context, WarplyInAppNotificationReceiver.class)
                        .putExtra(KEY_UID, uid),
                PendingIntent.FLAG_CANCEL_CURRENT
        );
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pi);
        // Cancelling the PendingIntent itself, not just the alarm, makes checkIfAlarmIsActive
        // report false afterwards.
        pi.cancel();
    }

    public static boolean checkIfAlarmIsActive(Context context, int uid) {
        // FLAG_NO_CREATE returns null instead of creating one, so a non-null result means a
        // matching PendingIntent still exists.
        return PendingIntent.getBroadcast(
                context,
                uid,
                new Intent(context, WarplyInAppNotificationReceiver.class)
                        .putExtra(KEY_UID, uid),
                PendingIntent.FLAG_NO_CREATE)
                != null;
    }
}

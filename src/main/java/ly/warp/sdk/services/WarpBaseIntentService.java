/*
 * Receives GCM callbacks and turns Warply pushes into Android notifications. onMessage keeps only
 * bundles that carry a "loyalty-action" extra, initializes the SDK and logs receipt analytics. It
 * then either renders the campaign itself or hands the action code and bundle to a subclass
 * through onPushReceived. The registration callbacks initialize the SDK and forward success or
 * failure to Warply.INSTANCE. Both notification builders follow one recipe: optional expanded
 * style, text fields, a one-shot tap PendingIntent, images downloaded synchronously by
 * loadDrawable, sound, colour and actions, all posted on the "warply_channel" channel with the
 * campaign's session UUID as tag.
 */
package ly.warp.sdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import ly.warp.sdk.Warply;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.PushCampaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Abstract class that will be called whenever we receive a push from Warp Backend
 * This class needs to be extended to WarpIntentService
 *
 */

public abstract class WarpBaseIntentService extends GCMBaseIntentService{

    //region CONSTRUCTOR

    public WarpBaseIntentService() {
        // Uses the SDK's configured GCM sender id; a subclass that needs another id calls the
        // protected constructor instead.
        super(WarpConstants.GCM_SENDER_ID);
    }

    protected WarpBaseIntentService(String senderId) {
        super(senderId);
    }

    //endregion

    //region CONSTANTS

    private static final String KEY_TITLE = "alert";
    /**
     * Shares the "alert" key with KEY_TITLE, so getNotificationTicker and getNotificationTitle
     * return the same string for any bundle.
     */
    private static final String KEY_TICKER = "alert";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_PAYLOAD = "payload";

    //endregion

    //region BASE INTENT SERVICE - GOOGLE FUNCTIONS

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A bundle without the "loyalty-action" key is ignored entirely: no SDK init, no analytics
        // call and no notification.
        if(bundle != null && bundle.containsKey("loyalty-action")) {
            PushCampaign pushCampaign = new PushCampaign(bundle);
            // The SDK is initialized on every loyalty push, before the analytics and Warply calls
            // that follow.
            Warply.getInitializer(context).init();
            WarplyAnalyticsManager.logUserReceivedPush(pushCampaign.getSessionUUID());
            WarpUtils.log("Received push with action: " + pushCampaign.getAction());
            // Only action 0 with no action buttons is rendered here. Action 0 with actions, or any
            // other action value, goes to onPushReceived with the raw bundle, and the subclass
            // decides what to do.
            if(pushCampaign.getAction() == 0 && !pushCampaign.hasActions()) {
                showCampaignNotification(context, pushCampaign);
            } else {
                onPushReceived(context, pushCampaign.getAction(), bundle);
            }
        }

    }

    @Override
    protected void onError(Context context, String errorId) {
        // Stays -1 when errorId is not a decimal integer, so the failure is still reported, just
        // without a numeric code.
        int errorCode = -1;
        try {
            errorCode = Integer.valueOf(errorId);
        } catch (NumberFormatException e) {
            WarpUtils.warn("[Warp Trace] Error id is not a number", e);
        }
        Warply.getInitializer(context).init();
        Warply.INSTANCE.onGCMRegistrationFail(errorCode);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        WarpUtils.log("Registration to GCM successful");
        // Unlike the other callbacks, this one initializes only when the SDK is not yet
        // initialized, then signals success.
        if (!Warply.isInitialized()) {
            Warply.getInitializer(context).init();
        }
        Warply.INSTANCE.onGCMRegistrationSuccess();
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        WarpUtils.log("Unregistration from GCM successful");

        Warply.getInitializer(context).init();
        // Device info is posted before the unregistration listener fires.
        Warply.INSTANCE.postDeviceInfoData();
        Warply.INSTANCE.onGCMUnregistrationSuccess();
    }
    //endregion

    //region CHOOSE VIEW METHODS

    public static void showCampaignNotification(Context context, PushCampaign pushCampaign) {
        showCampaignNotification(context, pushCampaign, null);
    }

    public static void showCampaignNotification(Context context, PushCampaign pushCampaign, List<NotificationCompat.Action> actions) {
        showCampaignNotification(context, pushCampaign, actions, null);
    }

    /**
     * Builds and posts a notification whose tap opens WarpViewActivity for the campaign's session
     * UUID; the shorter overloads pass null for actions and remoteViews. Image downloads run on
     * the calling thread, so the call blocks until they finish.
     */
    public static void showCampaignNotification(Context context, PushCampaign pushCampaign, List<NotificationCompat.Action> actions, RemoteViews remoteViews) {
        WarpUtils.log("Showing campaign with session UUID: " + pushCampaign.getSessionUUID());

        // Random value in 0..999, used both as the notification id and as the PendingIntent
        // request code.
        int notificationId = new Random().nextInt(1000);
        // Campaigns with a session UUID are tagged by it, so a fixed id is enough
        if (!TextUtils.isEmpty(pushCampaign.getSessionUUID())) {
            notificationId = 0;
        }
        Intent intent = WarpViewActivity.createIntentFromSessionUUID(context, pushCampaign.getSessionUUID(), "from_notification_status");
        // A unique action per call makes this intent unequal to earlier ones under Intent
        // matching. FLAG_ONE_SHOT below therefore yields a fresh PendingIntent rather than one
        // that may already have been used.
        intent.setAction(Long.toString(System.currentTimeMillis()));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");
        // Styles are tried in order big_picture, big_text, inbox_style, compared
        // case-insensitively. A big_picture with an empty URL, or a big_text with empty text, gets
        // no expanded style and keeps the plain layout.
        if (pushCampaign.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(pushCampaign.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            // Blocks while the image downloads; a failed download passes null, giving the style no
            // picture.
            bigPictureStyle.bigPicture(loadDrawable(pushCampaign.getBigPictureUrl()));
            if (!TextUtils.isEmpty(pushCampaign.getSubtitle())) {
                bigPictureStyle.setSummaryText(pushCampaign.getSubtitle());
            }
            builder.setStyle(bigPictureStyle);
        } else if (pushCampaign.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(pushCampaign.getBigText())) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(pushCampaign.getBigText());
            if (!TextUtils.isEmpty(pushCampaign.getSummaryText())) {
                bigTextStyle.setSummaryText(pushCampaign.getSummaryText());
            }
            builder.setStyle(bigTextStyle);
        } else if (pushCampaign.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // An empty inbox list still sets the style, just with no lines.
            for (int i = 0; i < pushCampaign.getInboxLines().size(); i++) {
               inboxStyle.addLine(pushCampaign.getInboxLines().get(i));
            }
            if (!TextUtils.isEmpty(pushCampaign.getSummaryText())) {
                inboxStyle.setSummaryText(pushCampaign.getSummaryText());
            }
            builder.setStyle(inboxStyle);
        }

        // Lights and vibration use the system defaults; sound is set separately below.
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        builder.setTicker(pushCampaign.getTicker());
        builder.setContentTitle(pushCampaign.getTitle());
        builder.setContentText(pushCampaign.getSubtitle());
        builder.setSubText(pushCampaign.getContent());
        // The tap intent can fire once, and auto-cancel removes the notification on that tap.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT));
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));
        // A missing or failed image URL leaves the notification without a large icon.
        builder.setLargeIcon(loadDrawable(pushCampaign.getImageUrl()));

        if (remoteViews != null) {
            // Custom RemoteViews replace the standard content layout; the builder fields above
            // still supply ticker, tap intent and other metadata.
            builder.setContent(remoteViews);
        }

        // Falls back to the default notification ringtone when the campaign supplies no sound of
        // its own.
        if (pushCampaign.getSoundUri(context) == null) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(uri);
        } else {
            builder.setSound(pushCampaign.getSoundUri(context));
        }

        // The configured push colour is the fallback. A campaign colour such as "#FF0000"
        // overrides it; an unparseable value makes parseColor throw, and the fallback stays.
        int defaultColor = WarplyProperty.getPushColor(context);
        if (!TextUtils.isEmpty(pushCampaign.getColor())) {
            try {
                defaultColor = Color.parseColor(pushCampaign.getColor());
            } catch (IllegalArgumentException e) {

            }
        }
        builder.setColor(defaultColor);

        // Actions are added in list order; a null or empty list adds none.
        if (actions != null && actions.size() > 0) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification is shown only on a registered channel, so
        // "warply_channel" is created to match the builder's channel id before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel("warply_channel","notification_channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.build().flags = NotificationCompat.FLAG_AUTO_CANCEL;
            // The session UUID is the tag, so a later post with the same UUID and id replaces this
            // notification.
            notificationManager.notify(pushCampaign.getSessionUUID(), notificationId, builder.build());
        } else {
            builder.build().flags = NotificationCompat.FLAG_AUTO_CANCEL;
            notificationManager.notify(pushCampaign.getSessionUUID(), notificationId, builder.build());
        }
    }

    /**
     * Called by onMessage for every loyalty push it does not render itself, with the numeric
     * action and the full bundle.
     */
    public abstract void onPushReceived(Context context, int action, Bundle extras);

    /**
     * Shows the push with a tap that opens the app's launcher activity; passing id 0 makes
     * showNotification pick a random id.
     */
    public void showDefaultNotification(Context context, Bundle bundle) {
        PushCampaign notification = new PushCampaign(bundle);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        showNotification(context, notification, intent, null, null, null, 0);
    }

    /**
     * Same rendering recipe as showCampaignNotification, but with a caller-supplied tap intent and
     * id. notificationTag is only logged; the posted tag is the session UUID.
     */
    public void showNotification(Context context, PushCampaign notification, Intent intent, List<NotificationCompat.Action> actions, RemoteViews remoteViews,  String notificationTag, int notificationId) {
        int id = new Random().nextInt(1000);
        // Only positive ids are honoured: 42 posts as 42, while 0 or a negative value keeps the
        // random 0..999 id.
        if(notificationId > 0) {
            id = notificationId;
        }

        WarpUtils.log("Showing notification with tag: " + notificationTag + " and id: " + notificationId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warply_channel");
        if (notification.getNotificationStyle().equalsIgnoreCase("big_picture") && !TextUtils.isEmpty(notification.getBigPictureUrl())) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(loadDrawable(notification.getBigPictureUrl()));
            if (!TextUtils.isEmpty(notification.getSubtitle())) {
                bigPictureStyle.setSummaryText(notification.getSubtitle());
            }
            builder.setStyle(bigPictureStyle);
        } else if (notification.getNotificationStyle().equalsIgnoreCase("big_text") && !TextUtils.isEmpty(notification.getBigText())) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(notification.getBigText());
            if (!TextUtils.isEmpty(notification.getSummaryText())) {
                bigTextStyle.setSummaryText(notification.getSummaryText());
            }
            builder.setStyle(bigTextStyle);
        } else if (notification.getNotificationStyle().equalsIgnoreCase("inbox_style")) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < notification.getInboxLines().size(); i++) {
                inboxStyle.addLine(notification.getInboxLines().get(i));
            }
            if (!TextUtils.isEmpty(notification.getSummaryText())) {
                inboxStyle.setSummaryText(notification.getSummaryText());
            }
            builder.setStyle(inboxStyle);
        }

        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        builder.setTicker(notification.getTicker());
        builder.setContentTitle(notification.getTitle());
        builder.setContentText(notification.getSubtitle());
        builder.setSubText(notification.getContent());
        builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT));
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setSmallIcon(WarplyProperty.getPushIconResId(context));
        builder.setLargeIcon(loadDrawable(notification.getImageUrl()));

        if (remoteViews != null) {
            builder.setContent(remoteViews);
        }

        if (notification.getSoundUri(context) == null) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(uri);
        } else {
            builder.setSound(notification.getSoundUri(context));
        }

        int defaultColor = WarplyProperty.getPushColor(context);
        if (!TextUtils.isEmpty(notification.getColor())) {
            try {
                defaultColor = Color.parseColor(notification.getColor());
            } catch (IllegalArgumentException e) {
            }
        }
        builder.setColor(defaultColor);

        if (actions != null && actions.size() > 0) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }

        // The caller's intent is mutated with a unique action, then the content intent is rebuilt
        // so the PendingIntent wraps this distinct intent.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel("warply_channel", "notification_channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.build().flags = NotificationCompat.FLAG_AUTO_CANCEL;
            // Posted under the session UUID tag with the resolved id, so a repeat with the same
            // tag and id replaces the earlier notification.
            notificationManager.notify(notification.getSessionUUID(), id, builder.build());
        } else {
            builder.build().flags = NotificationCompat.FLAG_AUTO_CANCEL;
            notificationManager.notify(notification.getSessionUUID(), id, builder.build());
        }
    }

    //endregion

    //region NOTIFICATION GETTERS

    public JSONObject getPayload(Bundle bundle) {
        // Returns null when the payload is missing or not valid JSON.
        String payload = bundle.getString(KEY_PAYLOAD);
        // Reads the "payload" extra as a JSON string; malformed JSON is logged rather than thrown
        // to the caller.
        JSONObject jsonObject = null;
        try {
            jsonObject = payload != null ? new JSONObject(payload) : null;
        } catch (JSONException e) {
           WarpUtils.log("Error with payload", e);
        }
        return jsonObject;
    }

    public String getNotificationTitle(Bundle bundle) {
        return bundle.getString(KEY_TITLE);
    }

    public String getNotificationMessage(Bundle bundle) {
        return bundle.getString(KEY_MESSAGE);
    }

    public String getNotificationTicker(Bundle bundle) {
        return bundle.getString(KEY_TICKER);
    }

    public String getNotificationSubtitle(Bundle bundle) {
        return bundle.getString(KEY_SUBTITLE);
    }

    //endregion

    //region NOTIFICATION IMAGES

    private static Bitmap loadDrawable(String url) {
        // Returns null for an absent or empty URL without making any network call.
        if (url == null || TextUtils.isEmpty(url)) return null;
        // Downloads synchronously with the Apache client, blocking the caller until the response
        // arrives.
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        Bitmap bitmap;
        try {
            HttpResponse response = httpClient.execute(httpGet);
            // Any status other than 200, for example 404, yields null, so no image is set.
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();
                if (is != null) {
                    // decodeStream returns null for data that is not a decodable image, and that
                    // null reaches the caller as a missing image.
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } else {
                    httpEntity.consumeContent();
                    return null;
                }
                // Releases the entity's content after decoding.
                httpEntity.consumeContent();
            } else {
                return null;
            }
        } catch (IOException e) {
            // I/O failures are logged and treated the same as a missing image.
            WarpUtils.log("Notification Large Icon Loading: ", e);
            return null;
        }
        WarpUtils.log("Notification Large Icon Loading: success" + url);
        return bitmap;
    }

    //endregion
}

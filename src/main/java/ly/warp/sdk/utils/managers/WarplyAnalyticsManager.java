package ly.warp.sdk.utils.managers;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics events, queued as inapp_analytics requests and sent in batches by the sending task.
 */
public class WarplyAnalyticsManager {

    private static final String EVENT_PUSH_RECEIVED = "NB_PushReceived";

    /**
     * Queues an event and wakes the sending task.
     *
     * @param pageId   the page the event happened on; null for the app itself (NB_APP)
     * @param eventId  what happened
     * @param metadata more about it; may be null
     */
    public static void logEvent(String pageId, String eventId, JSONObject metadata) {
        JSONObject event = new JSONObject();
        try {
            // A null page id is kept as the app's own page id, which the queue test reads back as
            // "NB_APP".
            event.putOpt("page_id", pageId != null ? pageId : WarpConstants.MICROAPP_APPLICATION_PAGE_ID);
            event.putOpt("event_id", eventId);
            // Seconds, not milliseconds: 1500000000123 ms is sent as 1500000000.
            event.putOpt("time_submitted", System.currentTimeMillis() / 1000);
            // putOpt skips a null value, so an event without metadata has no action_metadata key
            // at all.
            event.putOpt("action_metadata", metadata);
        } catch (JSONException e) {
            WarpUtils.warn("[WARP Trace] Failed creating the event " + eventId, e);
        }
        // The event is queued even when building it failed partway, with the fields already put.
        WarplyDBHelper.getInstance(Warply.getWarplyContext())
                .addRequest(WarpConstants.MICROAPP_INAPP_ANALYTICS, event);
        Warply.tryWakingSendingTask();
    }

    /**
     * Logs that the push of a campaign reached the device.
     */
    public static void logUserReceivedPush(String sessionUuid) {
        // The session uuid rides in the event id after a colon, as "NB_PushReceived:<uuid>".
        logEvent(null, EVENT_PUSH_RECEIVED + ":" + sessionUuid, null);
    }
}

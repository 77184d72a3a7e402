/*
 * Checks the two sending paths against the stub server. Context reads and micro-app posts go out
 * at once, and each answers through its callback. Analytics events wait in the database queue
 * until the sending task sends them in one batch. The second test stops the stub so the batch post
 * fails, checks that the event stays queued, then restarts the stub and wakes the task to see the
 * kept event sent.
 */
package ly.warp.sdk;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Micro-app data sent at once; analytics events queued and sent in batches.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsQueueTest extends StubServerTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with the SDK initialized, waiting until that is done.
        TestUtils.initAndWait(mApp);
    }

    /**
     * Counts the requests still queued in the database; the cursor is closed so no cursor is left
     * open between polls.
     */
    private int queued() {
        Cursor cursor = WarplyDBHelper.getInstance(mApp).getAllRequests();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * A waitUntil condition that is true only while the stub has printed exactly count lines for
     * the prefix, so a further line makes it false again.
     */
    private Callable<Boolean> stubPrinted(final String prefix, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mStub.lines(prefix).size() == count;
            }
        };
    }

    @Test
    public void eventsLeaveInOneBatchAndMicroAppDataAtOnce() throws Exception {
        final List<JSONObject> answers = new ArrayList<>();
        SimpleCallbackReceiver<JSONObject> receiver = new SimpleCallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                answers.add(result);
            }
        };
        // reads and posts at once, as after registration: the queue sends them side by side
        for (int i = 0; i < 5; i++) {
            Warply.getContext(receiver);
            Warply.postReceiveMicroappData("consumer_data", new JSONObject().put("name", "Maria"), receiver);
        }
        // Ten answers: five from getContext and five from the posts, all through the same
        // receiver.
        TestUtils.waitUntil("every answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.size() == 10;
            }
        });
        // Each of the five posts reached the stub once, with its JSON body.
        assertEquals(5, mStub.lines("post consumer_data {\"name\":\"Maria\"}").size());

        WarplyAnalyticsManager.logEvent(null, "opened_offers", null);
        WarplyAnalyticsManager.logEvent("offers_page", "shared_offer", new JSONObject().put("offer", "coupon"));
        // Right after logging, both events are expected to be in the queue, not yet sent.
        assertEquals(2, queued());
        // The stub prints one batch line of two events, so both went out together.
        TestUtils.waitUntil("the batch", stubPrinted("batch 2", 1));
        TestUtils.waitUntil("the queue emptied", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queued() == 0;
            }
        });
        // The events arrive in the order they were logged. The first had a null pageId, so it
        // carries NB_APP.
        List<String> events = mStub.lines("post inapp_analytics");
        assertEquals(2, events.size());
        assertEquals("NB_APP", StubServer.json(events.get(0)).getString("page_id"));
        assertEquals("opened_offers", StubServer.json(events.get(0)).getString("event_id"));
        assertEquals("coupon", StubServer.json(events.get(1)).getJSONObject("action_metadata").getString("offer"));
        assertEquals(1, answers.get(0).getInt("status"));
    }

    @Test
    public void failedBatchStaysQueuedUntilTheServerIsBack() throws Exception {
        // With the stub down, the batch post fails with error -1, as the log line awaited below
        // shows.
        mStub.stop();
        WarplyAnalyticsManager.logEvent(null, "opened_offers", null);
        TestUtils.waitUntil("the failed post", TestUtils.logged("Post to context failed with error: -1"));
        // The failed event is still queued and not dropped.
        assertEquals(1, queued());

        mStub.start();
        // The task is woken by hand once the stub is back, so the kept event is sent.
        Warply.tryWakingSendingTask();
        TestUtils.waitUntil("the kept event sent", stubPrinted("post inapp_analytics", 1));
        TestUtils.waitUntil("the queue emptied", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queued() == 0;
            }
        });
        // The stub printed no "refused" line at any point.
        assertTrue(mStub.lines("refused").isEmpty());
    }
}

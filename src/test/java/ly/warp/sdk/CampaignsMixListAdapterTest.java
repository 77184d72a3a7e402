package ly.warp.sdk;

import android.app.Activity;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.adapters.mix.CampaignsMixListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Campaigns mixed into an app's own ListView, with view and click analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignsMixListAdapterTest extends StubServerTest {

    private ListView mListView;

    /**
     * Condition for waitUntil: true once any posted inapp_analytics line carries exactly this
     * event id.
     */
    private Callable<Boolean> eventAtStub(final String eventId) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String line : mStub.lines("post inapp_analytics")) {
                    // The closing quote is part of the match, so only an id equal to eventId
                    // counts, not one that merely starts with it.
                    if (line.contains("\"event_id\":\"" + eventId + "\"")) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void campaignsFillTheirSlotsAndLogViewsAndClicks() throws Exception {
        TestUtils.initAndWait(mApp);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // laid out by hand only, so the rows on screen are the ones the test picks
        mListView = new ListView(activity);
        List<String> items = new ArrayList<>();
        // Twelve app items; once a campaign takes position 1 the adapter counts 13.
        for (int i = 0; i < 12; i++) {
            items.add("item " + i);
        }
        ArrayAdapter<String> userAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items);
        final CampaignsMixListAdapter<TitleHolder> adapter = new CampaignsMixListAdapter.Builder<>(mListView,
                new WarplyInboxRequest().addExpireTypeFilter("false"), TitleHolder.class, userAdapter).adapt();

        // the first layout asks for the campaigns; they take their slot once they came
        TestUtils.waitUntil("a campaign at position 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Laid out again on each try, so campaigns that arrived since the last try can
                // take their slot.
                TestUtils.layout(mListView, 300);
                return adapter.getCount() == 13;
            }
        });
        // The campaign row is the last view type; the app adapter's own types come before it.
        int campaignType = adapter.getViewTypeCount() - 1;
        assertEquals(campaignType, adapter.getItemViewType(1));
        assertEquals("item 0", adapter.getItem(0));
        // The slot at position 1 pushes the app items down by one, so item 1 sits at position 2.
        assertEquals("item 1", adapter.getItem(2));

        // scrolling the next slot into view places a campaign there and logs its view
        mListView.setSelection(6);
        TestUtils.layout(mListView, 300);
        // The selection held, so child 1 below is adapter position 7, the second slot.
        assertEquals(6, mListView.getFirstVisiblePosition());
        assertEquals(campaignType, adapter.getItemViewType(7));
        // Two slots now come before item 6: 6 + 2 = position 8.
        assertEquals("item 6", adapter.getItem(8));
        TitleHolder holder = (TitleHolder) mListView.getChildAt(1).getTag();
        String uuid = holder.getCampaign().getSessionUUID();
        assertEquals(holder.getCampaign().getTitle(), holder.title.getText().toString());
        // A view event id is "native_campaign_view:" followed by the campaign's session uuid.
        TestUtils.waitUntil("the view event", eventAtStub("native_campaign_view:" + uuid));

        mListView.getChildAt(1).performClick();
        TestUtils.waitUntil("the click event", eventAtStub("native_campaign_click:" + uuid));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), opened.getComponent().getClassName());
        // The opened page is told which campaign it shows through this extra.
        assertEquals(uuid, opened.getStringExtra("session_uuid"));

        // a new request empties the slots at once, before the user touches the list, and asks
        // the server again; a later one while that is on its way wins and takes the first slot
        adapter.updateCampaigns(new WarplyInboxRequest().addOfferCategoryFilter("news"));
        mListView.setSelection(0);
        mListView.onTouchModeChanged(true);
        TestUtils.layout(mListView, 300);
        // Sent while the news request is still on its way; the wait below expects the coupon
        // answer, so a late news answer must not take the slot.
        adapter.updateCampaigns(new WarplyInboxRequest().addOfferCategoryFilter("coupon"));
        TestUtils.waitUntil("the coupon campaign at position 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TestUtils.layout(mListView, 300);
                Object row = mListView.getChildAt(1).getTag();
                // The tag check keeps an app row or a still-empty slot from passing.
                return row instanceof TitleHolder && "10% off shoes".equals(((TitleHolder) row).title.getText().toString());
            }
        });

        // a holder class that cannot be built is an error, not an empty or a wrong row
        final CampaignsMixListAdapter<CampaignItemViewHolder> broken = new CampaignsMixListAdapter.Builder<>(
                new ListView(activity), new WarplyInboxRequest(), CampaignItemViewHolder.class, userAdapter).adapt();
        // Waits until position 1 is a campaign slot; before that, getView would build an app row
        // and never try the holder class.
        TestUtils.waitUntil("a campaign at position 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broken.getItemViewType(1) == broken.getViewTypeCount() - 1;
            }
        });
        try {
            broken.getView(1, null, mListView);
            fail("no error for a holder that cannot be built");
        } catch (IllegalStateException expected) {
        }
    }
}

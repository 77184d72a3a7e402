/*
 * Checks that CampaignsMixRecyclerAdapter places campaign rows at fixed slots among the rows of an
 * app's own RecyclerView adapter. The test wraps ItemsAdapter with mix bounds (3, 2) and keeps
 * laying out the view until every row is a child. It then checks each adapter position for an app
 * item or a campaign, and which campaign fills which slot. Finally it inserts an item in the app
 * adapter and waits until the mixed list shows it past the slots.
 */
package ly.warp.sdk;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.adapters.mix.CampaignsMixRecyclerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Campaigns mixed into an app's own RecyclerView.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignsMixRecyclerAdapterTest extends StubServerTest {

    private RecyclerView mRecycler;

    @Test
    public void campaignsTakeTheirSlotsAmongTheAppsItems() throws Exception {
        TestUtils.initAndWait(mApp);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mRecycler = new RecyclerView(activity);
        mRecycler.setLayoutManager(new LinearLayoutManager(activity));

        ItemsAdapter items = new ItemsAdapter();
        final CampaignsMixRecyclerAdapter<TitleHolder> adapter = new CampaignsMixRecyclerAdapter.Builder<>(mRecycler,
                new WarplyInboxRequest(), TitleHolder.class, items).setMixBounds(3, 2).adapt();
        // slots every 3 positions from 3, none before it: 3 and 6 among 6 items, 8 rows in all
        TestUtils.waitUntil("the campaigns in their slots", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The 4000 px height is tall enough for all eight rows to be children at once, so
                // a child count of 8 means every row was bound; findViewHolderForAdapterPosition
                // gives null for rows not laid out.
                TestUtils.layout(mRecycler, 4000);
                return mRecycler.getChildCount() == 8;
            }
        });

        assertEquals(8, adapter.getItemCount());
        // With slots at 3 and 6, adapter position p shows app item p below 3, p - 1 between the
        // slots and p - 2 after 6, so position 7 shows item 5.
        String[] expected = {"item 0", "item 1", "item 2", null, "item 3", "item 4", null, "item 5"};
        for (int i = 0; i < expected.length; i++) {
            RecyclerView.ViewHolder holder = mRecycler.findViewHolderForAdapterPosition(i);
            if (expected[i] == null) {
                // The cast throws ClassCastException if a slot holds anything other than a
                // campaign row.
                TitleHolder campaignHolder = (TitleHolder) holder;
                assertEquals(campaignHolder.getCampaign().getTitle(), campaignHolder.title.getText().toString());
            } else {
                assertTrue(holder.itemView instanceof TextView);
                assertEquals(expected[i], ((TextView) holder.itemView).getText().toString());
            }
        }
        // Campaigns fill the slots in list order: the first campaign goes to position 3 and the
        // second to 6.
        assertEquals(adapter.getCampaigns().get(0), ((TitleHolder) mRecycler.findViewHolderForAdapterPosition(3)).getCampaign());
        assertEquals(adapter.getCampaigns().get(1), ((TitleHolder) mRecycler.findViewHolderForAdapterPosition(6)).getCampaign());

        // an item the app inserts shows after the others
        items.count = 7;
        // count must already be 7 when the change is notified, or the mix adapter would read the
        // old total; item 6 lands at adapter position 8, after the campaign at 6 and item 5 at 7.
        items.notifyItemInserted(6);
        TestUtils.waitUntil("the inserted item", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TestUtils.layout(mRecycler, 4000);
                RecyclerView.ViewHolder holder = mRecycler.findViewHolderForAdapterPosition(8);
                return holder != null && holder.itemView instanceof TextView
                        && "item 6".equals(((TextView) holder.itemView).getText().toString());
            }
        });
    }

    /**
     * The app's own items, six at first.
     */
    private static class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Mutable and read by getItemCount, so the test can grow the list and then notify.
         */
        int count = 6;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        /**
         * The label comes from the position the mix adapter passes on, so each row's text shows
         * which app position it was mapped to.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("item " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}

/*
 * Checks CampaignsArrayAdapter filling a ListView from an inbox request. It is tried with web
 * rows, which each load a campaign page and route links, and with the app's own TitleHolder rows.
 * The adapter loads the campaigns, the list is laid out by hand so every row is a child, and the
 * checks then read the rows. The second test also sorts the rows, opens a campaign by clicking it,
 * replaces the rows with new requests and lists, and checks that a late answer to an earlier
 * request does not replace a later request's cached answer.
 */
package ly.warp.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Comparator;
import java.util.concurrent.Callable;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemWebHolder;
import ly.warp.sdk.views.WarpView;
import ly.warp.sdk.views.adapters.CampaignsArrayAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The campaigns in a ListView, as web rows or an app's own rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignsArrayAdapterTest extends StubServerTest {

    private Activity mActivity;
    private ListView mListView;

    @Before
    public void setUp() throws Exception {
        TestUtils.initAndWait(mApp);
        TestUtils.setLauncherIcon(mApp);
        // a web row built from an activity asks for the phone state unless it is granted
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // laid out by hand only, so the rows on screen are the ones the test picks
        mListView = new ListView(mActivity);
    }

    /**
     * Sets the adapter and waits until it has loaded count campaigns. It then lays the list out at
     * 4000 pixels, tall enough that all count rows become children, and checks that they did.
     */
    private void showCampaigns(final CampaignsArrayAdapter<?> adapter, final int count) throws Exception {
        mListView.setAdapter(adapter);
        TestUtils.waitUntil("the campaigns", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == count;
            }
        });
        TestUtils.layout(mListView, 4000);
        assertEquals(count, mListView.getChildCount());
    }

    @Test
    public void webRowsLoadEachCampaignPage() throws Exception {
        CampaignsArrayAdapter<CampaignItemWebHolder> adapter = new CampaignsArrayAdapter<>(mActivity, new WarplyInboxRequest());
        showCampaigns(adapter, 5);

        for (int i = 0; i < 5; i++) {
            ViewGroup row = (ViewGroup) mListView.getChildAt(i);
            // In a web row, the WarpView is the last child.
            WarpView warpView = (WarpView) row.getChildAt(row.getChildCount() - 1);
            String uuid = adapter.getItem(i).getSessionUUID();
            assertEquals("http://127.0.0.1:18080/api/session/" + uuid, shadowOf(warpView).getLastLoadedUrl());
        }

        // links to the SDK's hosts stay inside the row, others go to another app
        ViewGroup row = (ViewGroup) mListView.getChildAt(0);
        WarpView warpView = (WarpView) row.getChildAt(row.getChildCount() - 1);
        WebViewClient client = shadowOf(warpView).getWebViewClient();
        // False means the link stays in the row, and no activity is started for it.
        assertFalse(client.shouldOverrideUrlLoading(warpView, "https://cdn.sdkvendor.example/img"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // True means the link was taken away from the row and sent on as an ACTION_VIEW intent for
        // the same URL.
        assertTrue(client.shouldOverrideUrlLoading(warpView, "https://shop.example/offer"));
        Intent external = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("https://shop.example/offer"), external.getData());
    }

    @Test
    public void ownRowsSortAndOpenTheCampaign() throws Exception {
        // A one-element array, so the anonymous callback can store what it hears.
        final CampaignList[] heard = new CampaignList[1];
        final CampaignsArrayAdapter<TitleHolder> adapter =
                new CampaignsArrayAdapter<>(mActivity, new WarplyInboxRequest(), TitleHolder.class);
        adapter.setCampaignsListener(new SimpleCallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
                heard[0] = result;
            }
        });
        showCampaigns(adapter, 5);
        // The listener gets the adapter's own list object, not a copy.
        assertSame(adapter.getItems(), heard[0]);
        // One of the stub's five campaigns is unread.
        assertEquals(1, adapter.getCurrentUnreadMessages());

        adapter.sort(new Comparator<Campaign>() {
            @Override
            public int compare(Campaign a, Campaign b) {
                return a.getTitle().compareTo(b.getTitle());
            }
        });
        // Laid out again so the rows rebind in title order.
        TestUtils.layout(mListView, 4000);
        // Each row's tag is its holder.
        TitleHolder first = (TitleHolder) mListView.getChildAt(0).getTag();
        assertEquals("10% off shoes", first.title.getText().toString());

        // Clicking the first row starts WarpViewActivity with that row's session uuid as the
        // session_uuid extra.
        mListView.getChildAt(0).performClick();
        Intent opened = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(first.getCampaign().getSessionUUID(), opened.getStringExtra("session_uuid"));

        // a new request replaces the rows; the list is told at once, before the user touches it
        adapter.updateCampaigns(new WarplyInboxRequest().addOfferCategoryFilter("coupon"));
        // Stands for the user's first touch; the campaigns listener must already have heard of the
        // new list by then.
        mListView.onTouchModeChanged(true);
        TestUtils.waitUntil("the coupon campaign", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The coupon request gives one campaign.
                return heard[0] != null && heard[0].size() == 1;
            }
        });
        assertEquals("coupon", adapter.getItem(0).getOfferCategory());

        // the same list handed back stays
        adapter.updateCampaigns(adapter.getItems());
        // Still the single coupon campaign.
        assertEquals(1, adapter.getCount());

        // the answer to an earlier request comes after a later one's, from the cache, and is dropped
        WarplyInboxRequest news = new WarplyInboxRequest().addOfferCategoryFilter("news").setUseCache(true);
        // With caching on, this first news request goes to the server and its answer is kept.
        adapter.updateCampaigns(news);
        TestUtils.waitUntil("the news campaign", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == 1 && "news".equals(adapter.getItem(0).getOfferCategory());
            }
        });
        // The coupon request goes to the server, while the news request after it is answered from
        // the cache and so lands first.
        adapter.updateCampaigns(new WarplyInboxRequest().addOfferCategoryFilter("coupon"));
        adapter.updateCampaigns(news);
        TestUtils.waitUntil("the earlier request at the stub", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four offers posts: the first load, coupon, news and coupon again; the second
                // news request was served from the cache.
                return mStub.lines("post offers").size() == 4;
            }
        });
        // The sleep and the idle let the late coupon answer arrive and be handled, so the check
        // shows it was dropped and the news rows stayed.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("news", adapter.getItem(0).getOfferCategory());
    }
}

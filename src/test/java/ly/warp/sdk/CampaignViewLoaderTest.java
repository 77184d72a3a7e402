/*
 * Checks campaign pages on screen. CampaignViewLoader's display builder shows a WarpViewFragment,
 * either for a session uuid or for the first campaign of an inbox request, and WarpViewActivity
 * shows a page from its intent. Each test compares the WarpView's last loaded URL with the stub's
 * page base followed by the coupon campaign's uuid. The fragment tests also check the close button
 * and the progress bar.
 */
package ly.warp.sdk;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.fragments.WarpViewFragment;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignViewLoader;
import ly.warp.sdk.views.WarpView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One campaign page on screen, in a fragment or its own activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignViewLoaderTest extends StubServerTest {

    /**
     * The page base the views load under in these tests; each page URL is this followed by a uuid.
     */
    private static final String PAGES = "http://127.0.0.1:18080/api/session/";
    /**
     * The uuid the stub gives its coupon campaign; the request test expects it as the first coupon
     * result.
     */
    private static final String COUPON_UUID = "c5e7a93d14f24e8b8b0d6f2a3e9c1d57";

    private FragmentActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestUtils.initAndWait(mApp);
        TestUtils.setLauncherIcon(mApp);
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * Waits until the fragment is added under its class's simple name and has a view. The WarpView
     * is taken as child 1 of that view, so these tests depend on the fragment's child order.
     */
    private WarpView shownWarpView() throws Exception {
        TestUtils.waitUntil("the campaign fragment", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = mActivity.getSupportFragmentManager()
                        .findFragmentByTag(WarpViewFragment.class.getSimpleName());
                return fragment != null && fragment.getView() != null;
            }
        });
        ViewGroup root = (ViewGroup) mActivity.getSupportFragmentManager()
                .findFragmentByTag(WarpViewFragment.class.getSimpleName()).getView();
        return (WarpView) root.getChildAt(1);
    }

    @Test
    public void sessionUuidIsShownAndTheCloseButtonRemovesIt() throws Exception {
        new CampaignViewLoader(mActivity).DisplayBuilder().display(mActivity, COUPON_UUID);
        WarpView warpView = shownWarpView();
        assertEquals(View.VISIBLE, warpView.getVisibility());
        assertEquals(PAGES + COUPON_UUID, shadowOf(warpView).getLastLoadedUrl());

        ViewGroup root = (ViewGroup) warpView.getParent();
        // The close button is the last child of the fragment's root.
        ImageView closeButton = (ImageView) root.getChildAt(root.getChildCount() - 1);
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(WarpViewFragment.class.getSimpleName());
        closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the click and an idle main looper, the fragment is no longer added.
        assertFalse(fragment.isAdded());
    }

    @Test
    public void firstCampaignOfARequestIsShownWithProgress() throws Exception {
        // Progress is on, and the request keeps only coupon offers, so the first campaign is the
        // coupon.
        new CampaignViewLoader(mActivity).DisplayBuilder().setUseProgress(true)
                .display(mActivity, new WarplyInboxRequest().addOfferCategoryFilter("coupon"));
        WarpView warpView = shownWarpView();
        assertEquals(PAGES + COUPON_UUID, shadowOf(warpView).getLastLoadedUrl());

        // the page's progress reaches the bar, which hides at 100
        ViewGroup root = (ViewGroup) warpView.getParent();
        // The progress bar is the root's third child.
        View progressBar = root.getChildAt(2);
        // Calls the WebChromeClient by hand with 100 to stand for a finished page.
        shadowOf(warpView).getWebChromeClient().onProgressChanged(warpView, 100);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
    }

    @Test
    public void activityShowsTheCampaignPage() throws Exception {
        Intent intent = WarpViewActivity.createIntentFromSessionUUID(mApp, COUPON_UUID);
        // The new-task flag lets the intent start from the application context.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        WarpViewActivity activity = Robolectric.buildActivity(WarpViewActivity.class, intent).setup().get();
        // The WarpView is the first child of the activity's content view.
        WarpView warpView = (WarpView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(PAGES + COUPON_UUID, shadowOf(warpView).getLastLoadedUrl());
    }
}

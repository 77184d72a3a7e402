/*
 * Builds a campaign list item that shows the campaign as web content: a white RelativeLayout
 * holding a pulsing progress image with a WarpView on top. The WarpView stays invisible until its
 * page progress reaches 100, then fades in while the image fades out. The overridden bindData
 * loads the campaign's session only when it differs from the session last loaded, so rebinding the
 * same campaign keeps the loaded page. Links to hosts other than the two SDK hosts go to an
 * external ACTION_VIEW activity.
 */
package ly.warp.sdk.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.WarplyUrlHandler;

public class CampaignItemWebHolder extends CampaignItemViewHolder {
    private View mProgress;
    private WarpView mWarpView;

    public CampaignItemWebHolder(ViewGroup itemView, int expectedWidth, int expectedHeight) {
        super(getWebItem(itemView.getContext(), expectedWidth, expectedHeight));
        // The base constructor made item taps open the campaign activity; clearing the listener
        // leaves taps to the web content.
        this.itemView.setOnClickListener(null);

        // Child order comes from getWebItem, which adds the progress image first and the WarpView
        // last, so count-2 and count-1 pick those two.
        mProgress = ((ViewGroup) this.itemView).getChildAt(((ViewGroup) this.itemView).getChildCount() - 2);
        mProgress.setVisibility(View.VISIBLE);
        mWarpView = (WarpView) ((ViewGroup) this.itemView).getChildAt(((ViewGroup) this.itemView).getChildCount() - 1);
        mWarpView.setVisibility(View.INVISIBLE);
    }

    private static ViewGroup getWebItem(Context context, int expectedWidth, int expectedHeight) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundColor(Color.WHITE);

        //Apply width params
        if (expectedWidth < ViewGroup.LayoutParams.WRAP_CONTENT || expectedWidth == 0)
            expectedWidth = ViewGroup.LayoutParams.MATCH_PARENT;

        //Apply height params
        if (expectedHeight < ViewGroup.LayoutParams.WRAP_CONTENT || expectedHeight == 0)
            expectedHeight = new WarplyDeviceInfoCollector(layout.getContext()).getDisplayHeight() / 5;
        // WRAP_CONTENT is -2 and MATCH_PARENT is -1. A width below -2 or of zero becomes
        // MATCH_PARENT, and such a height becomes a fifth of the display height, e.g. 1920 px
        // gives 384.
        layout.setLayoutParams(new AbsListView.LayoutParams(expectedWidth, expectedHeight));

        //Layout for display progress animation
        final ImageView ivLogo = new ImageView(context);
        final RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ivLogo.setPadding(10, 10, 10, 10);
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(ivLogo, logoParams);
        ivLogo.setImageDrawable(WarplyProperty.getProgressDrawable(context));
        ivLogo.startAnimation(WarpUtils.getPulseAnimation());

        final WarpView warpView = new WarpView(context);
        final RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        warpView.setProgressChangeListener(new WarpView.ProgressChangeListener() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the page has finished loading, so the web view fades in over the pulsing
                // image.
                if (view.getProgress() == 100) {
                    WarpUtils.animateVisibility(view, View.VISIBLE);
                    WarpUtils.animateVisibility(ivLogo, View.INVISIBLE);
                }
            }
        });

        warpView.setWarplyUrlHandler(new WarplyUrlHandler() {
            @Override
            public boolean canHandleUrl(String url) {
                if (!TextUtils.isEmpty(url)) {
                    String loadUrlHost = Uri.parse(url).getAuthority();
                    String warpSdkHost = Uri.parse("https://engage.sdkvendor.example").getAuthority();
                    String permittedSdkHost = Uri.parse("https://cdn.sdkvendor.example").getAuthority();
                    // Returns true for any non-empty URL whose authority matches neither SDK host;
                    // empty URLs and those two hosts give false.
                    return !(warpSdkHost.equals(loadUrlHost) || permittedSdkHost.equals(loadUrlHost));
                } else {
                    return false;
                }
            }

            @Override
            public void handleUrl(Context context, String url) {
                try {
                    // When no app can open the link, the exception is swallowed and the tap does
                    // nothing.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });
        warpView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes move events, so a drag does not scroll the page inside
                // the item; other events still reach the WarpView.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        warpView.setVerticalScrollBarEnabled(false);
        warpView.setHorizontalScrollBarEnabled(false);
        warpView.setScrollContainer(false);
        layout.addView(warpView, webParams);
        return layout;
    }

    /**
     * Left empty because bindData is overridden here and does the loading itself.
     */
    @Override
    protected void setData(Campaign campaign, int viewWidth) {
    }

    @Override
    public void bindData(Campaign campaign, int viewWidth) {
        // An empty last session means nothing is loaded yet. Before a new session loads, the views
        // are reset to the progress state.
        if (TextUtils.isEmpty(mWarpView.getLastSessionUUID()) || !mWarpView.getLastSessionUUID().equals(campaign.getSessionUUID())) {
            mWarpView.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mWarpView.loadWarpSessionUUID(campaign.getSessionUUID());
        }
    }
}

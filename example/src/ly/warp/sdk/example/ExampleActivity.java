/*
 * Shows the SDK's inbox as a list of campaign titles. onCreate puts an empty ListView on screen
 * and starts the SDK with the activity as its ready callback. When onWarplyReady arrives, an
 * adapter built from a default inbox request fills the list with TitleHolder rows, and a tap on a
 * row opens that row's campaign by its session uuid. A timeout or denied permissions is only
 * logged and leaves the list empty.
 */
package ly.warp.sdk.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.WarplyReadyCallback;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignViewLoader;
import ly.warp.sdk.views.adapters.CampaignsArrayAdapter;

/**
 * A minimal app hosting the SDK: once the SDK is ready, the inbox in a list of titles; a tap on
 * a row opens its campaign.
 */
public class ExampleActivity extends FragmentActivity implements WarplyReadyCallback {

    private static final String TAG = "Example";

    ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list goes on screen before the SDK starts, so onWarplyReady finds it already set.
        mListView = new ListView(this);
        setContentView(mListView);
        Warply.getInitializer(this, this).init();
    }

    @Override
    public void onWarplyReady() {
        mListView.setAdapter(new CampaignsArrayAdapter<>(this, new WarplyInboxRequest(), TitleHolder.class));
    }

    @Override
    public void onWarplyInitTimeOut() {
        Log.w(TAG, "The server did not answer");
    }

    @Override
    public void onWarplyPermissionsDenied() {
        Log.w(TAG, "Permissions denied");
    }

    /**
     * The app's own row: the campaign's title.
     */
    public static class TitleHolder extends CampaignItemViewHolder {

        final TextView mTitle;

        public TitleHolder(ViewGroup parent) {
            // The row's itemView is this FrameLayout, and the constructor casts it back to
            // ViewGroup to add the title.
            super(new FrameLayout(parent.getContext()));
            mTitle = new TextView(parent.getContext());
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            // The padding is in pixels, 32 on each side.
            mTitle.setPadding(32, 32, 32, 32);
            ((ViewGroup) itemView).addView(mTitle);
        }

        @Override
        protected void setData(Campaign campaign, int viewWidth) {
            mTitle.setText(campaign.getTitle());
        }

        @Override
        public void onClick(View v) {
            // Only a row that holds a campaign opens anything.
            if (mCampaign != null) {
                FragmentActivity activity = (FragmentActivity) v.getContext();
                new CampaignViewLoader(activity).DisplayBuilder().display(activity, mCampaign.getSessionUUID());
            }
        }
    }
}

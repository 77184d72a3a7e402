/*
 * A campaign row holder that wraps one TextView in a FrameLayout built from the parent's context,
 * and shows the campaign's title in it when data is bound.
 */
package ly.warp.sdk;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.views.CampaignItemViewHolder;

/**
 * An app's own campaign row: the campaign's title.
 */
public class TitleHolder extends CampaignItemViewHolder {

    public TextView title;

    public TitleHolder(ViewGroup parent) {
        super(new FrameLayout(parent.getContext()));
        title = new TextView(parent.getContext());
        ((ViewGroup) itemView).addView(title);
    }

    @Override
    protected void setData(Campaign campaign, int viewWidth) {
        // The viewWidth argument is not used; only the title is shown.
        title.setText(campaign.getTitle());
    }
}

/*
 * Base RecyclerView holder for campaign items. bindData stores the campaign and then hands it to
 * the subclass's setData. A tap on the item view opens that campaign's session in a
 * WarpViewActivity.
 */
package ly.warp.sdk.views;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Campaign;

public abstract class CampaignItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected Campaign mCampaign;

    public CampaignItemViewHolder(ViewGroup itemView) {
        super(itemView);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps before the first bindData do nothing, because no campaign is stored yet.
        if (mCampaign != null) {
            v.getContext().startActivity(WarpViewActivity.createIntentFromSessionUUID(v.getContext(), mCampaign.getSessionUUID()));
        }
    }

    protected abstract void setData(Campaign campaign, int viewWidth);

    public void bindData(Campaign campaign, int viewWidth) {
        mCampaign = campaign;
        setData(campaign, viewWidth);
    }

    @Nullable
    public Campaign getCampaign() {
        return mCampaign;
    }
}

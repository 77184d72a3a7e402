/*
 * Logs analytics events for the campaign items that appear in or are clicked from the mixed list.
 * trackCampaignsView gets the visible position range, keeps the set of campaign positions seen on
 * the previous pass, and logs a view only for positions that have just come into view.
 * trackCampaignClick logs a click for one campaign. Each background task resolves its campaigns
 * through the shared controller when it is created, then logs one event per campaign whose message
 * joins the event type and the campaign's session UUID.
 */
package ly.warp.sdk.views.adapters.mix;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

public class CampaignsMixTracker {

    private CampaignsMixController mMixController;

    /**
     * Holds the campaign positions that were visible on the last processed pass.
     */
    private HashSet<Integer> mVisibleCampaignIndexes;

    private Set<Integer> mNewCampaignIndexes;
    private Set<Integer> mUpdatedCampaignIndexes;
    /**
     * Starts at -1, so the first call is processed for any first visible position other than -1.
     */
    private int mOldFirstVisibleItem = -1;

    public CampaignsMixTracker(@NonNull CampaignsMixController mixController) {
        this.mMixController = mixController;

        this.mVisibleCampaignIndexes = new HashSet<>();
        this.mNewCampaignIndexes = new HashSet<>();
        this.mUpdatedCampaignIndexes = new HashSet<>();
    }

    public void trackCampaignsView(int firstVisibleItem,
                                   int lastVisibleItem) {
        // A pass runs only when the first visible position changes: going from range 3..7 to 3..9
        // is skipped, and a campaign that appears only at the bottom is not counted until the top
        // position moves.
        if (lastVisibleItem >= firstVisibleItem
                && mOldFirstVisibleItem != firstVisibleItem) {
            mOldFirstVisibleItem = firstVisibleItem;
            this.mNewCampaignIndexes.clear();
            this.mUpdatedCampaignIndexes.clear();
            for (int i = firstVisibleItem; i < lastVisibleItem + 1; i++) {
                if (this.mMixController.getItemViewType(i) ==
                        this.mMixController.getCampaignItemViewType()) {
                    if (this.mVisibleCampaignIndexes.add(i)) {
                        this.mNewCampaignIndexes.add(i);
                    } else {
                        this.mUpdatedCampaignIndexes.add(i);
                    }
                }
            }
            // The visible set is rebuilt from the current range, so a campaign that scrolls out is
            // dropped. A campaign at 4 seen in 2..6, gone in 8..12 and back in 2..6 is logged as a
            // view twice.
            this.mVisibleCampaignIndexes.clear();
            this.mVisibleCampaignIndexes.addAll(this.mUpdatedCampaignIndexes);
            this.mVisibleCampaignIndexes.addAll(this.mNewCampaignIndexes);

            if (this.mNewCampaignIndexes.size() > 0) {
                // The live set is passed here, but the task resolves the campaigns in its
                // constructor, so clearing the set on the next pass does not change what gets
                // logged.
                new TrackCampaignsTask(this.mNewCampaignIndexes, TrackEvent.CAMPAIGN_VIEW)
                        .execute();
            }
        }
    }

    public void trackCampaignClick(Campaign campaign) {
        if (campaign != null) {
            new TrackCampaignsTask(campaign, TrackEvent.CAMPAIGN_CLICK).execute();
        }
    }

    private enum TrackEvent {
        CAMPAIGN_VIEW("native_campaign_view"),
        CAMPAIGN_CLICK("native_campaign_click");

        private String type;

        TrackEvent(String type) {
            this.type = type;
        }

        public String getTrackMessage(@NonNull Campaign campaign) {
            // Produces text such as "native_campaign_view:" followed by the campaign's session
            // UUID.
            return this.type + ":" + campaign.getSessionUUID();
        }
    }

    private class TrackCampaignsTask extends AsyncTask<Void, Void, Void> {

        private TrackEvent trackEvent;
        private List<Campaign> trackCampaigns;

        private TrackCampaignsTask(Set<Integer> campaignIndexes, TrackEvent type) {
            this.trackEvent = type;
            // A null or empty set leaves trackCampaigns null, so doInBackground logs nothing.
            if (campaignIndexes != null && campaignIndexes.size() > 0) {
                trackCampaigns = new ArrayList<>(campaignIndexes.size());
                for (int index : campaignIndexes) {
                    // Positions that no longer resolve to a campaign are skipped, and the
                    // controller is read here on the calling thread rather than in the background.
                    Campaign campaign = mMixController.getCampaignItem(index);
                    if (campaign != null) {
                        trackCampaigns.add(campaign);
                    }
                }
            }
        }

        private TrackCampaignsTask(Campaign campaign, TrackEvent type) {
            this.trackEvent = type;
            if (campaign != null) {
                this.trackCampaigns = new ArrayList<>(1);
                this.trackCampaigns.add(campaign);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (this.trackCampaigns != null) {
                for (Campaign campaign : this.trackCampaigns) {
                    WarplyAnalyticsManager.logEvent(
                            null,
                            this.trackEvent.getTrackMessage(campaign),
                            null);
                    WarpUtils.log("track_campaigns - "
                            + this.trackEvent.getTrackMessage(campaign) + " - " + campaign.getTitle());
                }
            }
            return null;
        }
    }
}

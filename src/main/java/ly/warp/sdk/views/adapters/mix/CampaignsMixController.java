package ly.warp.sdk.views.adapters.mix;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignItemWebHolder;

/**
 * Mix controller for the Inbox campaigns.
 */
public class CampaignsMixController implements CallbackReceiver<CampaignList> {

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // CLASS VARIABLES
    ////////////////////////////////////////////////////////////////////////////////////////////////////


    public static final int CAMPAIGN_START_POSITION = 1;
    /**
     * Default number of user items between campaign slots; a slot repeats every frequency + 1
     * global positions.
     */
    public static final int CAMPAIGN_FREQUENCY = 5;

    private WarplyInboxRequest mCampaignsRequest;

    private CampaignList mCampaigns;

    private SimpleCallbackReceiver<CampaignList> mExternalListener;

    private boolean isRepeatableSet;

    /**
     * Global list position to the campaign placed there; the sorted keys let subMap count
     * campaigns before a position.
     */
    private TreeMap<Integer, Campaign> mPositionsToCampaigns;

    /**
     * Campaigns not yet placed; each placed slot takes one from the head.
     */
    private Queue<Campaign> mCampaignsPool;

    private MixControllerListener mControllerListener;

    private int mCampaignsStartPosition = CAMPAIGN_START_POSITION;

    private int mCampaignsFrequency = CAMPAIGN_FREQUENCY;

    /**
     * Shared by all instances and bound to the looper of the thread that loads this class.
     */
    private static Handler mHandler = new Handler();

    private Runnable mUpdateItemsRunnable = new Runnable() {
        @Override
        public void run() {
            mControllerListener.onMixControllerUpdate();
            isRequestComplete.set(true);
        }
    };

    /**
     * True while no inbox request is pending; also stops a repeatable refill from looping again
     * before the delayed update has run.
     */
    private AtomicBoolean isRequestComplete = new AtomicBoolean(true);
    private CampaignsMixTracker mAnalyticsTracker;

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public CampaignsMixController(Context context, WarplyInboxRequest request, MixControllerListener listener) {
        Warply.getInitializer(context).init();
        mPositionsToCampaigns = new TreeMap<>();
        mCampaignsPool = new LinkedList<>();
        mCampaignsRequest = request;
        mControllerListener = listener;
        mAnalyticsTracker = new CampaignsMixTracker(this);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Interface Callbacks.
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Instance callback for onSuccess events.
     *
     * @param campaigns object that returns the API response.
     */
    public void onSuccess(CampaignList campaigns) {
        // An answer to an earlier request than the current one is dropped, and the current one
        // is asked for.
        if (!mCampaignsRequest.getSignature().equals(campaigns.getRequestSignature())) {
            isRequestComplete.set(true);
            requestCampaigns();
            return;
        }
        mCampaigns = campaigns;
        // The pool is refilled with the whole list every time, so in repeatable mode the same
        // campaigns are placed again in order.
        mCampaignsPool = new LinkedList<>(mCampaigns);
        updateAdapter();

        notifySuccessExternalListener(campaigns);
    }

    /**
     * Instance callback for onFailure events.
     *
     * @param statusCode the API response status error code.
     */
    public void onFailure(int statusCode) {
        clear();
        updateAdapter();

        notifyFailureExternalListener(statusCode);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Class methods.
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Checks if a campaign has already been added for the given position.
     *
     * @param position the view position.
     * @return True if the campaign has been already added in that position.
     */
    private boolean isCampaignForPositionAdded(int position) {
        return mPositionsToCampaigns.containsKey(position);
    }

    /**
     * Checks if the position for a campaign has been applied and if adds it.
     *
     * @param position the view position.
     * @return boolean indicating if a campaign should be added for that position.
     */
    private boolean checkIfPositionForCampaignAndAdd(int position) {
        boolean add = false;

        // With start 1 and frequency 5, positions 1, 7, 13 and so on give 0 and become campaign
        // slots. Positions below start are skipped, though their remainder may be 0 too.
        int slotOffset = (position - mCampaignsStartPosition) % (mCampaignsFrequency + 1);
        if (slotOffset == 0 && position >= mCampaignsStartPosition) {
            add = true;

            //check that last position is never a banner, otherwise listview gets messed up.
            int slotCount = (mControllerListener.getUserAdapterCount() - mCampaignsStartPosition) / mCampaignsFrequency + 1;
            if (position == mControllerListener.getUserAdapterCount() + slotCount) {
                add = false;
            }
        }

        // A slot is filled only once; later calls for the same position reuse the mapped campaign.
        if (add && !isCampaignForPositionAdded(position)) {
            getNextCampaignToShow(position);
        }

        // Returns false for a valid slot when the pool was empty and nothing could be placed.
        return (add && isCampaignForPositionAdded(position));
    }

    /**
     * Gets the next campaign to show. Refreshes the pool if it's empty.
     *
     * @param position the view position.
     */
    private void getNextCampaignToShow(int position) {
        if (!mCampaignsPool.isEmpty()) {
            Campaign campaign = mCampaignsPool.poll();
            mPositionsToCampaigns.put(position, campaign);
            // Placing a campaign changes getCount, so the list has to be told after the debounce.
            updateAdapter();
        }

        //Request more if the pool is empty.
        if (mCampaignsPool.size() <= 0) {
            requestCampaigns();
        }

    }

    /**
     * Requests the campaigns for the list.
     */
    private void requestCampaigns() {
        if (isRequestComplete.get()) {
            // A first request goes to the server only while no list has been loaded. After that,
            // more campaigns come only from repeatable mode, which replays the same list.
            if (mCampaigns == null) {
                isRequestComplete.set(false);
                Warply.getInbox(mCampaignsRequest, this);
            } else if (isRepeatableSet) {
                // reuse the same set of campaigns
                isRequestComplete.set(false);
                // Runs synchronously: it refills the pool and schedules the update that sets the
                // idle flag back to true.
                onSuccess(mCampaigns);
            }
        }
    }

    /**
     * Updates the list adapter.
     */
    private void updateAdapter() {
        mHandler.removeCallbacks(mUpdateItemsRunnable);
        // Delayed by 250 ms so the many placements made during one layout pass produce a single
        // refresh.
        mHandler.postDelayed(mUpdateItemsRunnable, 250);
    }

    /**
     * Clears the adapter and campaigns.
     */
    private void clear() {
        // Set to null after emptying, so requestCampaigns fetches again afterwards.
        if (mCampaigns != null) {
            mCampaigns.clear();
        }
        mCampaigns = null;

        if (mCampaignsPool != null) {
            mCampaignsPool.clear();
        }

        if (mPositionsToCampaigns != null) {
            mPositionsToCampaigns.clear();
        }
    }

    /**
     * Notifies the external listener, if any.
     *
     * @param campaigns arraylist of campaigns.
     */
    private void notifySuccessExternalListener(CampaignList campaigns) {
        if (mExternalListener != null) {
            mExternalListener.onSuccess(campaigns);
        }
    }

    /**
     * Notifies the external listener, if any.
     *
     * @param statusCode the API response status error code.
     */
    private void notifyFailureExternalListener(int statusCode) {
        if (mExternalListener != null) {
            mExternalListener.onFailure(statusCode);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Mixable Adapter methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /***
     * Returs the total count of the user adapter, plus the Warply campaigns in the adapter.
     */
    public int getCount() {

        //get original count;
        int userAdapterCount = mControllerListener.getUserAdapterCount();

        // Only campaigns already placed are counted; slots are filled lazily as getItemViewType
        // reaches them.
        return userAdapterCount + mPositionsToCampaigns.size();

    }

    /**
     * Gets the item ID of the user adapter.
     *
     * @param position the view position.
     */
    public long getItemId(int position) {
        //campaign positions use the position itself as id.
        return isCampaignForPositionAdded(position) ? position : mControllerListener.getUserAdapterItemId(getUserAdapterPosition(position));
    }

    /**
     * Returns the current view type count.
     */
    public int getViewTypeCount() {

        //the user adapter's view types plus one for the campaign items
        return mControllerListener.getUserAdapterViewTypeCount() + 1;

    }

    /**
     * Returns the current position type of the user adapter.
     *
     * @param position the view position.
     */
    public int getItemViewType(int position) {
        // Has a side effect: asking the type of a slot position takes a campaign from the pool and
        // maps it there.
        return checkIfPositionForCampaignAndAdd(position) ? getCampaignItemViewType() : mControllerListener.getUserAdapterItemViewType(getUserAdapterPosition(position));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public Campaign getCampaignItem(int position) {
        return mPositionsToCampaigns.get(position);
    }

    public int getCampaignItemViewType() {
        // total view type count - 1 = banner position id.
        return getViewTypeCount() - 1;
    }

    public int getUserAdapterPosition(int position) {
        // Subtracts the campaigns placed before this position. With campaigns at 1 and 7, global 8
        // maps to user position 6.
        return mPositionsToCampaigns.size() == 0 || position < mCampaignsStartPosition ? position : position - mPositionsToCampaigns.subMap(0, position).size();
    }

    public int getGlobalPosition(int position) {
        // Estimates how many slots lie before a user position, then corrects the guess by the
        // campaigns actually placed up to it.
        int addcount = (position - mCampaignsStartPosition) / mCampaignsFrequency + 1;
        int globalPos = position + addcount;
        return mPositionsToCampaigns.size() == 0 || addcount <= 0 ? position : globalPos + (mPositionsToCampaigns.subMap(0, globalPos).size() - addcount);
    }

    public void resetCampaignsPositions() {
        try {
            // Keeps only campaigns whose position is at most the new user count; subMap throws
            // when that bound is below 0, so everything is dropped instead.
            mPositionsToCampaigns = new TreeMap<>(mPositionsToCampaigns.subMap(0, mControllerListener.getUserAdapterCount() + 1));
        } catch (Exception e) {
            mPositionsToCampaigns.clear();
        }
    }

    public CampaignList getCampaigns() {
        return mCampaigns;
    }

    /**
     * Returns the {@link CampaignList#getUnreadCampaignsCount()}.
     *
     * @return {@link CampaignList#getUnreadCampaignsCount()}.
     */
    public int getCurrentUnreadMessages() {
        int count = 0;
        if (mCampaigns != null && mCampaigns.size() > 0) {
            count = mCampaigns.getUnreadCampaignsCount();
        }
        return count;
    }

    /**
     * Sets the listener for the campaignlist.
     *
     * @param listener listener to use.
     */
    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> listener) {
        mExternalListener = listener;
    }

    /**
     * Updates campaigns list with a new request.
     *
     * @param request the Warplly Inbox Request object.
     */
    public void updateCampaigns(WarplyInboxRequest request) {
        mCampaignsRequest = request;
        clear();
        mControllerListener.onMixControllerUpdate();

        updateAdapter();
    }

    /**
     * Sets the mix position parameters for the View.
     *
     * @param startPosition the number of items after which the campaigns wil show.
     * @param frequency     the frequency of the appearance of the campaigns.
     */
    public void setMixBounds(int startPosition, int frequency) {
        //if we have no campaigns, we can set the mix parameters. Otherwise, this config wont make sense.
        if (mCampaigns == null || mCampaigns.size() == 0) {

            if (startPosition >= 0) {
                mCampaignsStartPosition = startPosition;
            }

            if (frequency > 0) {
                mCampaignsFrequency = frequency;
            }
        }
    }

    /**
     * Set the repeatabla mode.
     *
     * @param repeatableSet if the campaignset will run on an infinite loop.
     */
    public void setRepeatableSet(boolean repeatableSet) {
        isRepeatableSet = repeatableSet;
    }

    /**
     * Track campaign base on visibible from listview
     *
     * @param firstVisiblePosition first visible position from listview
     * @param lastVisiblePosition  last visible position from listview
     */
    public void trackCampaignsView(int firstVisiblePosition, int lastVisiblePosition) {
        mAnalyticsTracker.trackCampaignsView(firstVisiblePosition, lastVisiblePosition);
    }

    /**
     * Get the tracking clicks listeners for a Campaign
     *
     * @param holder the campaigns view holder.
     * @return the TrackCampaignClickListener
     */
    public CampaignTrackClickListener getTrackCampaignClickListener(CampaignItemViewHolder holder) {
        return new CampaignTrackClickListener(holder, mAnalyticsTracker);
    }

    /**
     * Listener that tracks campaign's clicks and calls the view holder's click event
     */
    class CampaignTrackClickListener implements View.OnClickListener {

        private CampaignItemViewHolder campaignViewHolder;
        private CampaignsMixTracker analyticsTracker;

        /**
         * @param holder   the campaign's view holder.
         * @param tracker  the tracker to use fot tracking the click.
         */
        public CampaignTrackClickListener(CampaignItemViewHolder holder, CampaignsMixTracker tracker) {
            campaignViewHolder = holder;
            analyticsTracker = tracker;
        }

        @Override
        public void onClick(View view) {
            if(campaignViewHolder != null) {
                //Track click on campaigns which are not of Web Type
                if (campaignViewHolder.getCampaign()!=null && !(campaignViewHolder instanceof CampaignItemWebHolder)) {
                    if (analyticsTracker != null) {
                        analyticsTracker.trackCampaignClick(campaignViewHolder.getCampaign());
                    }
                }

                //Apply click listener.
                campaignViewHolder.onClick(view);
            }
        }
    }

    /**
     * Callbacks from the controller to the adapter that hosts it.
     */
    public interface MixControllerListener {
        void onMixControllerUpdate();

        int getUserAdapterCount();

        long getUserAdapterItemId(int position);

        int getUserAdapterViewTypeCount();

        int getUserAdapterItemViewType(int position);
    }

}

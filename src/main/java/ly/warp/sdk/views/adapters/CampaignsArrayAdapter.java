package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.Comparator;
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
 * Array adapter class for displaying a campaign list.
 *
 * @param <VH> - {@link ly.warp.sdk.views.CampaignItemViewHolder} class for creating view item for this adapter.
 */
public class CampaignsArrayAdapter<VH extends CampaignItemViewHolder> extends BaseAdapter implements CallbackReceiver<CampaignList> {

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // CLASS VARIABLES
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private WarplyInboxRequest mCampaignsRequest;

    private CampaignList mCampaigns;

    private SimpleCallbackReceiver<CampaignList> mExternalListener;

    private Class<VH> mViewHolderClass;

    private int mWebItemWidth = 0;
    private int mWebItemHeight = 0;

    /**
     * One Handler shared by every adapter instance, bound to the looper of the thread that first
     * loads this class; update posts run on that thread.
     */
    private static Handler mHandler = new Handler();

    /**
     * Runs on the handler thread so notifyDataSetChanged is never called from the request callback
     * thread. It reopens requests only after the list has been told of the change.
     */
    private Runnable mUpdateItemsRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
            isRequestComplete.set(true);
        }
    };

    /**
     * True while no inbox request is in flight; guards requestCampaigns against issuing a second
     * request before the first result has been applied.
     */
    private AtomicBoolean isRequestComplete = new AtomicBoolean(true);

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public CampaignsArrayAdapter(Context context, WarplyInboxRequest request, Class<VH> viewHolderClass) {
        // The SDK is initialised before any request can be sent from getViewTypeCount.
        Warply.getInitializer(context).init();
        mCampaignsRequest = request;
        mViewHolderClass = viewHolderClass;
    }

    public CampaignsArrayAdapter(Context context, WarplyInboxRequest request) {
        // Unchecked cast: VH is taken to be CampaignItemWebHolder, so callers of this constructor
        // must not bind VH to another holder type.
        this(context, request, (Class<VH>) CampaignItemWebHolder.class);
    }

    public CampaignsArrayAdapter(Context context, WarplyInboxRequest request, int webItemWidth, int webItemHeight) {
        this(context, request);
        mWebItemWidth = webItemWidth;
        mWebItemHeight = webItemHeight;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Basic ListAdapter methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getCount() {
        return mCampaigns == null ? 0 : mCampaigns.size();
    }

    @Override
    public Campaign getItem(int position) {
        return (mCampaigns != null && position >= 0 && position < mCampaigns.size()) ? mCampaigns.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The list calls getViewTypeCount when the adapter is set, so this is where the first
        // inbox request is started; it is skipped while one is pending or items exist.
        requestCampaigns();
        return super.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        VH viewHolder = null;
        View view = convertView;

        if (view == null) {
            try {
                // Only the web holder gets the size arguments; any other holder class must declare
                // a constructor taking just a ViewGroup.
                if (mViewHolderClass == CampaignItemWebHolder.class) {
                    viewHolder = mViewHolderClass.getDeclaredConstructor(ViewGroup.class, int.class, int.class).newInstance(parent, mWebItemWidth, mWebItemHeight);
                } else {
                    viewHolder = mViewHolderClass.getDeclaredConstructor(ViewGroup.class).newInstance(parent);
                }
                // The holder is stored as the tag so a recycled convertView can hand back its
                // holder below.
                view = viewHolder.itemView;
                view.setTag(viewHolder);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create the campaign view holder " + mViewHolderClass.getName(), e);
            }
        } else {
            // Assumes every recycled view came from this adapter and carries a VH tag.
            viewHolder = (VH) view.getTag();
        }


        Campaign item = getItem(position);
        if (item != null && viewHolder != null) {
            viewHolder.bindData(item, position);
            view = viewHolder.itemView;
        }

        return view;
    }


    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Interface Callbacks.
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Holds the code implemented by the user when the API Request has finished sucessfully.
     *
     * @param campaigns the object returned. In this case, a CampaignList
     */
    public void onSuccess(CampaignList campaigns) {
        // An answer to an earlier request than the current one is dropped.
        if (!mCampaignsRequest.getSignature().equals(campaigns.getRequestSignature())) {
            return;
        }
        // The list is replaced by reference; the listener below receives the same object the
        // adapter displays.
        mCampaigns = campaigns;
        updateAdapter();
        notifySuccessExternalListener(mCampaigns);
    }

    /**
     * Holds the code implemented by the user when the API Request has failed.
     *
     * @param statusCode the API response status error code.
     */
    public void onFailure(int statusCode) {
        // Empties the current list in place, so the external listener and getItems callers holding
        // it see it empty too.
        clear();
        updateAdapter();
        notifyFailureExternalListener(statusCode);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Class methods.
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Requests the campaigns for the list.
     */
    private void requestCampaigns() {
        // Requests only when idle and showing nothing; a non-empty list is never refreshed from
        // here.
        if (isRequestComplete.get() && isEmpty()) {
            isRequestComplete.set(false);
            Warply.getInbox(mCampaignsRequest, this);
        }
    }

    /**
     * Updates the list adapter.
     */
    private void updateAdapter() {
        // Dropping a pending post before posting again merges rapid updates into one
        // notifyDataSetChanged.
        mHandler.removeCallbacks(mUpdateItemsRunnable);
        mHandler.post(mUpdateItemsRunnable);
    }

    /**
     * Clear all campaigns (if any).
     */
    public void clear() {
        if (mCampaigns != null) {
            mCampaigns.clear();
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

    /**
     * Gets the list of campaigns.
     *
     * @return arraylist of campaigns.
     */
    public CampaignList getItems() {
        return mCampaigns;
    }

    /**
     * Returns the {@link CampaignList#getUnreadCampaignsCount()}.
     *
     * @return {@link CampaignList#getUnreadCampaignsCount()}.
     */
    public int getCurrentUnreadMessages() {
        int count = 0;
        // getCount returns 0 when the list is null, so this also guards mCampaigns against null.
        if (getCount() > 0) {
            count = mCampaigns.getUnreadCampaignsCount();
        }
        return count;
    }

    /**
     * Sorts the campaigns in the list.
     *
     * @param comparator comparator to use.
     */
    public void sort(Comparator<Campaign> comparator) {
        if (mCampaigns != null && mCampaigns.size() > 0) {
            Collections.sort(mCampaigns, comparator);
            // Called directly, so sort must run on the UI thread.
            notifyDataSetChanged();
        }
    }

    /**
     * Updates campaigns list with a new request.
     *
     * @param request the Warplly Inbox Request object.
     */
    public void updateCampaigns(WarplyInboxRequest request) {
        mCampaignsRequest = request;
        clear();
        notifyDataSetChanged();

        // Forces the idle flag so a new request goes out even if an earlier one is still pending;
        // that earlier result is dropped when it arrives.
        isRequestComplete.set(true);
        requestCampaigns();
    }

    /**
     * Updates campaigns list from a campaign list.
     *
     * @param campaigns list of campaigns
     */
    public void updateCampaigns(CampaignList campaigns) {
        // Clears the previous list in place before dropping it, which also empties it for anyone
        // still holding it; the same list handed back is kept.
        if (campaigns != mCampaigns) {
            clear();
        }
        mCampaigns = campaigns;

        updateAdapter();
        notifySuccessExternalListener(mCampaigns);
    }

    /**
     * Sets the listener for the campaignlist.
     *
     * @param listener listener to use.
     */
    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> listener) {
        mExternalListener = listener;
    }

}

package ly.warp.sdk.views.adapters.mix;

import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignItemWebHolder;

/**
 * Mix adapter for the campaign listview.
 *
 * @param <VH> - {@link ly.warp.sdk.views.CampaignItemViewHolder} class for creating view item for this adapter.
 */
public class CampaignsMixListAdapter<VH extends CampaignItemViewHolder> extends BaseAdapter implements CampaignsMixController.MixControllerListener {

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // CLASS VARIABLES
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    protected CampaignsMixController mMixController;

    private ListView mListView;

    private Class<VH> mViewHolderClass;

    private int mWebItemWidth = 0;
    private int mWebItemHeight = 0;

    private BaseAdapter mUserAdapter;

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor for the adapter.
     *
     * @param builder the builder for constructing the adapter.
     */
    protected CampaignsMixListAdapter(Builder<VH> builder) {

        mListView = builder.listView;

        // The list context also initialises the SDK inside the controller.
        mMixController = new CampaignsMixController(mListView.getContext(), builder.campaignsRequest, this);
        mMixController.setRepeatableSet(builder.isRepeatableSet);
        mMixController.setMixBounds(builder.startPosition, builder.frequency);

        mWebItemHeight = builder.webItemHeight;
        mWebItemWidth = builder.webItemWidth;
        mViewHolderClass = builder.viewHolderClass;

        mUserAdapter = builder.userAdapter;
        // When user data changes, campaigns past the new end are dropped before the list is told,
        // so positions stay in range.
        mUserAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mMixController.resetCampaignsPositions();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                notifyDataSetInvalidated();
            }
        });

        // Replaces any scroll listener already set on the list.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisiblePosition, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount > 0) {
                    // Passes an inclusive range: first 3 with 4 visible gives 3 to 6.
                    mMixController.trackCampaignsView(firstVisiblePosition, visibleItemCount + firstVisiblePosition - 1);
                }
            }
        });

        // Setting the adapter makes the list query view types and positions, which starts the
        // campaign placement.
        start();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Basic ListAdapter methods
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /***
     * Returs the total count of the user adapter, plus the Warply campaigns in the adapter.
     */
    public int getCount() {
        return mMixController.getCount();
    }

    /**
     * Gets the item at the given position of the user adapter.
     *
     * @param position the view position.
     */
    public Object getItem(int position) {
        // For a campaign position this returns the user item at the mapped index, not the
        // campaign; use getCampaignItem for campaigns.
        return mUserAdapter.getItem(mMixController.getUserAdapterPosition(position));
    }

    /**
     * Gets the item ID of the user adapter.
     *
     * @param position the view position.
     */
    public long getItemId(int position) {
        return mMixController.getItemId(position);
    }

    /**
     * Returns the current view type count.
     */
    public int getViewTypeCount() {
        return mMixController.getViewTypeCount();
    }

    /**
     * Returns the current position type of the user adapter.
     *
     * @param position the view position.
     */
    public int getItemViewType(int position) {
        return mMixController.getItemViewType(position);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Interface methods for the controller.
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Called by the controller when the mixed data changes.
     */
    public void onMixControllerUpdate() {
        notifyDataSetChanged();
    }

    public int getUserAdapterCount() {
        return mUserAdapter.getCount();
    }

    public long getUserAdapterItemId(int position) {
        return mUserAdapter.getItemId(position);
    }

    public int getUserAdapterViewTypeCount() {
        return mUserAdapter.getViewTypeCount();
    }

    public int getUserAdapterItemViewType(int position) {
        return mUserAdapter.getItemViewType(position);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Adapter Views, User view and Banner view
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the view for a campaign depending on its position in the adapter.
     *
     * @param position    the view position.
     * @param convertView the convert view.
     * @param parent      the parent viewgroup.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // getItemViewType can place a campaign here, so the campaign view looks up the map after
        // that step.
        if (getItemViewType(position) == mMixController.getCampaignItemViewType()) {
            return getCampaignView(position, convertView, parent);
        } else {
            return getUserAdapterView(mMixController.getUserAdapterPosition(position), convertView, parent);
        }

    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    /**
     * Starts the mix adapter.
     */
    protected void start() {
        mListView.setAdapter(this);
    }

    /**
     * Gets the corresponding view for the campaign.
     *
     * @param position    the view position.
     * @param convertView the convert view.
     * @param parent      the parent viewgroup.
     * @return the campaign view.
     */
    private View getCampaignView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        VH holder = null;

        // A recycled user view is never reused as a campaign row; a new holder is made.
        if (view == null || !(view.getTag() instanceof CampaignItemViewHolder)) {
            try {
                if (mViewHolderClass == CampaignItemWebHolder.class) {
                    holder = mViewHolderClass.getDeclaredConstructor(ViewGroup.class, int.class, int.class).newInstance(parent, mWebItemWidth, mWebItemHeight);
                } else {
                    holder = mViewHolderClass.getDeclaredConstructor(ViewGroup.class).newInstance(parent);
                }
                view = holder.itemView;
                view.setTag(holder);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create the campaign view holder " + mViewHolderClass.getName(), e);
            }


        } else {
            holder = (VH) view.getTag();
        }

        // Can be null when the slot was not filled; then the recycled view is returned unbound.
        Campaign campaignItem = mMixController.getCampaignItem(position);
        if (campaignItem != null && holder != null) {
            holder.bindData(campaignItem, position);

            //set the listener for the click view, wrapped in the tracking call
            holder.itemView.setOnClickListener(mMixController.getTrackCampaignClickListener(holder));
            view = holder.itemView;
        }

        return view;
    }

    /**
     * Get the user's view.
     *
     * @param position    the view position.
     * @param convertView the convert view.
     * @param parent      the parent viewgroup.
     * @return the user's view.
     */
    private View getUserAdapterView(int position, View convertView, ViewGroup parent) {
        //Be sure the view we are passing is not of this type. If it is, the adapter might shit itself.
        View validConvertView = convertView;
        // Campaign rows are kept from the user adapter, which expects only its own views.
        if (convertView != null && convertView.getTag() instanceof CampaignItemViewHolder) {
            validConvertView = null;
        }

        return mUserAdapter.getView(position, validConvertView, parent);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // EXTERNAL METHODS FOR ACCESSING THE VIEW
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get the current campaign list from the mix adapter.
     *
     * @return {@link CampaignList}
     */
    public CampaignList getCampaigns() {
        return mMixController.getCampaigns();
    }

    /**
     * Returns the {@link CampaignList#getUnreadCampaignsCount()}.
     *
     * @return {@link CampaignList#getUnreadCampaignsCount()}.
     */
    public int getCurrentUnreadMessages() {
        return mMixController.getCurrentUnreadMessages();
    }

    /**
     * Sets the external callback listener for the Warplly Inbox request.
     *
     * @param listener the listener.
     */
    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> listener) {
        mMixController.setCampaignsListener(listener);
    }

    /**
     * Updates the campaign list adapter for a new request.
     *
     * @param request the Warplly Inbox Request object.
     */
    public void updateCampaigns(WarplyInboxRequest request) {
        mMixController.updateCampaigns(request);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Builder Class
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Builder class for the mix adapter.
     *
     * @param <VH> - {@link ly.warp.sdk.views.CampaignItemViewHolder} class for creating view item for this adapter.
     */
    public static class Builder<VH extends CampaignItemViewHolder> {

        private boolean isRepeatableSet = false;

        private ListView listView;

        private int startPosition = CampaignsMixController.CAMPAIGN_START_POSITION;

        private int frequency = CampaignsMixController.CAMPAIGN_FREQUENCY;

        private WarplyInboxRequest campaignsRequest;

        private Class<VH> viewHolderClass;

        private int webItemWidth = 0;
        private int webItemHeight = 0;

        private BaseAdapter userAdapter;

        public Builder(@NonNull ListView listView, WarplyInboxRequest request, Class<VH> viewHolderClass, @NonNull BaseAdapter userAdapter) {
            this.listView = listView;
            this.campaignsRequest = request;
            this.viewHolderClass = viewHolderClass;
            this.userAdapter = userAdapter;
        }

        public CampaignsMixListAdapter adapt() {
            return new CampaignsMixListAdapter<>(this);
        }

        public Builder(@NonNull ListView listView, WarplyInboxRequest request, BaseAdapter userAdapter) {
            // Unchecked cast: VH is taken to be CampaignItemWebHolder for this constructor.
            this(listView, request, (Class<VH>) CampaignItemWebHolder.class, userAdapter);
        }

        public Builder(@NonNull ListView listView, WarplyInboxRequest request, BaseAdapter userAdapter, int webItemWidth, int webItemHeight) {
            this(listView, request, userAdapter);
            this.webItemWidth = webItemWidth;
            this.webItemHeight = webItemHeight;
        }

        public Builder setMixBounds(int startPosition, int frequency) {
            // Unchecked here; the controller ignores a negative start or a frequency of zero or
            // less.
            this.startPosition = startPosition;
            this.frequency = frequency;
            return this;
        }

        public Builder setRepeatableSet(boolean repeatableSet) {
            isRepeatableSet = repeatableSet;
            return this;
        }

    }

}

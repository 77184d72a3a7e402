/*
 * Wraps a caller's RecyclerView adapter and interleaves campaign items into its list, handing
 * counts, view types and position mapping to a CampaignsMixController that decides where campaigns
 * sit. The Builder gathers the recycler, the inbox request, the campaign holder class and the mix
 * settings, and its adapt() runs the constructor. The constructor wires the controller, watches
 * the user adapter for data changes and the recycler for scrolls, then installs itself on the
 * recycler. Views of the campaign view type get a reflectively built holder bound to a campaign,
 * while every other view type is created by the user adapter. Scroll events pass the visible range
 * to the controller for view tracking.
 */
package ly.warp.sdk.views.adapters.mix;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignItemWebHolder;

public class CampaignsMixRecyclerAdapter<VH extends CampaignItemViewHolder>
        extends RecyclerView.Adapter
        implements CampaignsMixController.MixControllerListener {

    private RecyclerView mRecycler;
    private Class<VH> mViewHolderClass;
    private RecyclerView.Adapter mUserAdapter;
    private CampaignsMixController mMixController;

    /**
     * Used only when the holder class is CampaignItemWebHolder and stay 0 unless the Builder's
     * five-argument constructor set them.
     */
    private int mWebItemWidth = 0;
    private int mWebItemHeight = 0;

    /**
     * All fields must be set before start(), because setAdapter makes the recycler ask for the
     * count and create holders, which reads the controller, the user adapter and the holder class.
     */
    protected CampaignsMixRecyclerAdapter(Builder<VH> builder) {
        this.mRecycler = builder.recycler;
        this.mMixController = new CampaignsMixController(
                this.mRecycler.getContext(), builder.campaignsRequest, this);
        this.mMixController.setRepeatableSet(builder.isRepeatableSet);
        this.mMixController.setMixBounds(builder.startPosition, builder.frequency);
        this.mWebItemHeight = builder.webItemHeight;
        this.mWebItemWidth = builder.webItemWidth;
        this.mViewHolderClass = builder.viewHolderClass;
        this.mUserAdapter = builder.userAdapter;

        // Any change in the user data, full or of a range, invalidates the computed campaign
        // slots, so they are reset before the mixed list is redrawn.
        this.mUserAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mMixController.resetCampaignsPositions();
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        });

        // Only a LinearLayoutManager or a subclass of it reports visible positions, so with any
        // other layout manager no campaign views are tracked.
        this.mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int first = linearLayoutManager.findFirstVisibleItemPosition();
                    int last = linearLayoutManager.findLastVisibleItemPosition();
                    mMixController.trackCampaignsView(first, last);
                }
            }
        });

        start();
    }

    @Override
    public int getItemCount() {
        // The controller owns the mixed count and reaches the user adapter through the
        // MixControllerListener callbacks below.
        return mMixController.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mMixController.getItemViewType(position);
    }

    @Override
    public void onMixControllerUpdate() {
        // Redraws the whole list, since a change in the campaigns can shift the position of every
        // user item.
        notifyDataSetChanged();
    }

    @Override
    public int getUserAdapterCount() {
        return mUserAdapter.getItemCount();
    }

    @Override
    public long getUserAdapterItemId(int position) {
        return mUserAdapter.getItemId(position);
    }

    @Override
    public int getUserAdapterItemViewType(int position) {
        return mUserAdapter.getItemViewType(position);
    }

    @Override
    public int getUserAdapterViewTypeCount() {
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the controller's campaign type goes to the user adapter, so the
        // user adapter must not use that value for its own items.
        return viewType == mMixController.getCampaignItemViewType() ?
                createCampaignViewHolder(parent) :
                mUserAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class rather than on the view type, so a user holder that
        // extends CampaignItemViewHolder would be bound as a campaign.
        if (holder instanceof CampaignItemViewHolder) {
            bindCampaignViewHolder((CampaignItemViewHolder) holder, position);
        } else {
            // The mixed position must be mapped to the user adapter's own index first, or the user
            // adapter would bind the wrong item once campaigns occupy earlier slots.
            position = this.mMixController.getUserAdapterPosition(position);
            this.mUserAdapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    protected void start() {
        // Protected so a subclass can change how the adapter is installed; it runs last in the
        // constructor.
        this.mRecycler.setAdapter(this);
    }

    /**
     * Builds the holder by reflection: the web holder needs a (ViewGroup, int, int) constructor,
     * any other class a (ViewGroup) constructor. A missing constructor or a failing one is an
     * error.
     */
    private VH createCampaignViewHolder(ViewGroup parent) {
        try {
            // CampaignItemWebHolder is compared by exact class, so a subclass of it falls through
            // to the single-argument constructor and is built without the width and height.
            return this.mViewHolderClass == CampaignItemWebHolder.class ?
                    this.mViewHolderClass.getDeclaredConstructor(
                            ViewGroup.class,
                            int.class,
                            int.class)
                            .newInstance(
                                    parent,
                                    this.mWebItemWidth,
                                    this.mWebItemHeight) :
                    this.mViewHolderClass.getDeclaredConstructor(ViewGroup.class)
                            .newInstance(parent);
        } catch (Exception e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
            // The reflective failure is wrapped so the recycler's holder creation fails at once
            // instead of getting a null holder.
            throw new IllegalStateException("Cannot create the campaign view holder " + mViewHolderClass.getName(), e);
        }
    }

    private void bindCampaignViewHolder(CampaignItemViewHolder viewHolder, int position) {
        final Campaign campaign = mMixController.getCampaignItem(position);
        // Skips binding when the position has no campaign.
        if (viewHolder != null && campaign != null) {
            viewHolder.bindData(campaign, position);
            // The click listener comes from the controller so that clicks on this holder can be
            // reported to the tracker.
            viewHolder.itemView.setOnClickListener(
                    mMixController.getTrackCampaignClickListener(viewHolder));
        }
    }

    public CampaignList getCampaigns() {
        return this.mMixController.getCampaigns();
    }

    public int getCurrentUnreadMessages() {
        return mMixController.getCurrentUnreadMessages();
    }

    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> campaignsListener) {
        this.mMixController.setCampaignsListener(campaignsListener);
    }

    public void updateCampaigns(WarplyInboxRequest campaignsRequest) {
        // The new request goes to the controller, and the list is redrawn when the controller
        // calls back through onMixControllerUpdate.
        this.mMixController.updateCampaigns(campaignsRequest);
    }

    /**
     * Starts with campaigns not repeating and with the controller's default start position and
     * frequency, which setMixBounds and setRepeatableSet can override before adapt().
     */
    public static class Builder<VH extends CampaignItemViewHolder> {

        private RecyclerView recycler;
        private WarplyInboxRequest campaignsRequest;
        private Class<VH> viewHolderClass;
        private RecyclerView.Adapter userAdapter;

        private int webItemWidth = 0;
        private int webItemHeight = 0;

        private boolean isRepeatableSet = false;
        private int startPosition = CampaignsMixController.CAMPAIGN_START_POSITION;
        private int frequency = CampaignsMixController.CAMPAIGN_FREQUENCY;

        public Builder(RecyclerView recyclerView,
                       WarplyInboxRequest campaignsRequest,
                       Class<VH> viewHolderClass,
                       RecyclerView.Adapter userAdapter) {

            this.recycler = recyclerView;
            this.campaignsRequest = campaignsRequest;
            this.viewHolderClass = viewHolderClass;
            this.userAdapter = userAdapter;
        }

        // Defaults to web view holders for the campaign items
        public Builder(RecyclerView recyclerView,
                       WarplyInboxRequest campaignsRequest,
                       RecyclerView.Adapter userAdapter) {
            // The unchecked cast assumes VH can be CampaignItemWebHolder, which holds when the
            // caller leaves VH inferred or names that class.
            this(recyclerView, campaignsRequest,
                    (Class<VH>) CampaignItemWebHolder.class, userAdapter);
        }

        public Builder(RecyclerView recyclerView,
                       WarplyInboxRequest campaignsRequest,
                       RecyclerView.Adapter userAdapter,
                       int webItemWidth,
                       int webItemHeight) {
            this(recyclerView, campaignsRequest, userAdapter);
            this.webItemWidth = webItemWidth;
            this.webItemHeight = webItemHeight;
        }

        /**
         * Building the adapter also attaches it to the recycler, so the caller does not call
         * setAdapter.
         */
        public CampaignsMixRecyclerAdapter adapt() {
            return new CampaignsMixRecyclerAdapter<VH>(this);
        }

        public Builder setMixBounds(int startPosition, int frequency) {
            this.startPosition = startPosition;
            this.frequency = frequency;
            return this;
        }

        public Builder setRepeatableSet(boolean isRepeatableSet) {
            this.isRepeatableSet = isRepeatableSet;
            return this;
        }
    }
}

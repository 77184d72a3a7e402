/*
 * Shows a campaign's web content as a WarpViewFragment in a chosen container. The campaign comes
 * either from a known session UUID or from the first campaign an inbox request returns. A
 * DisplayBuilder collects the fragment manager, container and flags, and its display call goes
 * through requestCampaignsIfNeed. For a request, this loader receives the inbox callback and uses
 * the builder kept in mLastDisplayBuilder, so the most recent request's builder receives any
 * response. Each outcome is also forwarded to the optional external listener.
 */
package ly.warp.sdk.views;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import ly.warp.sdk.Warply;
import ly.warp.sdk.fragments.WarpViewFragment;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;

public class CampaignViewLoader implements CallbackReceiver<CampaignList> {

    private DisplayBuilder mLastDisplayBuilder;
    private SimpleCallbackReceiver<CampaignList> mExternalListener;

    public CampaignViewLoader(Context context) {
        // Runs the SDK initializer before any builder is used.
        Warply.getInitializer(context).init();
    }

    @Override
    public void onSuccess(CampaignList campaignList) {
        // Only the first campaign is shown. A null or empty list shows nothing, yet the listener
        // still gets the list.
        if (campaignList != null && campaignList.size() > 0)
            showWarplyFragment(mLastDisplayBuilder, campaignList.get(0).getSessionUUID());
        notifySuccessExternalListener(campaignList);
    }

    @Override
    public void onFailure(int statusCode) {
        notifyFailureExternalListener(statusCode);
    }

    private void requestCampaignsIfNeed(DisplayBuilder builder, WarplyInboxRequest request, String sessionUUID) {
        // A request is made only when no session UUID is given. A non-empty UUID is shown at once
        // and reports success with a null list. With neither, nothing happens and no callback
        // fires.
        if (request != null && TextUtils.isEmpty(sessionUUID)) {
            // This overwrites any earlier builder, so an earlier request still pending displays
            // into this builder's container when it returns.
            this.mLastDisplayBuilder = builder;
            Warply.getInbox(request, this);
        } else if (!TextUtils.isEmpty(sessionUUID)) {
            showWarplyFragment(builder, sessionUUID);
            notifySuccessExternalListener(null);
        }
    }

    private void showWarplyFragment(DisplayBuilder builder, String sessionUUID) {
        // With a null builder or fragment manager nothing is shown, though callers still notify
        // the listener.
        if (builder != null && builder.fragmentManager != null) {
            WarpViewFragment fragment = WarpViewFragment.newInstance(sessionUUID, builder.isUseProgress, builder.isShowCloseBtn);
            // Replaces whatever the container holds, tagging the fragment with its simple class
            // name.
            FragmentTransaction transaction = builder.fragmentManager
                    .beginTransaction()
                    .replace(builder.containerId, fragment, WarpViewFragment.class.getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            if (builder.isAddToBackStack)
                transaction.addToBackStack(null);
            // Committing after the host's state is saved throws IllegalStateException; it is
            // swallowed and the fragment is not shown.
            try {
                transaction.commit();
            } catch (IllegalStateException ignored){}
        }
    }

    private void notifySuccessExternalListener(CampaignList campaignList) {
        if (mExternalListener != null)
            mExternalListener.onSuccess(campaignList);
    }

    private void notifyFailureExternalListener(int statusCode) {
        if (mExternalListener != null)
            mExternalListener.onFailure(statusCode);
    }

    /**
     * Set external callbacks listener the same as inbox request
     *
     * @param externalListener
     */
    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> externalListener) {
        mExternalListener = externalListener;
    }

    /**
     * Returns a new DisplayBuilder bound to this loader. As an inner class it calls this loader's
     * requestCampaignsIfNeed and shares its saved builder and listener.
     */
    public DisplayBuilder DisplayBuilder() {
        return new DisplayBuilder();
    }

    public class DisplayBuilder {
        private FragmentManager fragmentManager;
        private int containerId;
        /**
         * Defaults: no progress indicator, close button shown, fragment added to the back stack.
         */
        private boolean isUseProgress = false;
        private boolean isShowCloseBtn = true;
        private boolean isAddToBackStack = true;

        public void display(FragmentActivity activity, WarplyInboxRequest request) {
            if (activity != null && !activity.isFinishing()) {
                // Overloads without a container use android.R.id.content, the activity's root
                // content view.
                display(activity, android.R.id.content, request);
            }
        }

        public void display(FragmentActivity activity, int containerViewId, WarplyInboxRequest request) {
            if (activity != null && !activity.isFinishing()) {
                // Activity overloads use the support fragment manager and fragment overloads use
                // the child fragment manager. Each call overwrites the manager and container kept
                // from an earlier call.
                fragmentManager = activity.getSupportFragmentManager();
                containerId = containerViewId;
                // A null UUID makes requestCampaignsIfNeed fetch the inbox; a null request here
                // shows nothing and fires no callback.
                requestCampaignsIfNeed(this, request, null);
            }
        }

        public void display(Fragment fragment, int containerViewId, WarplyInboxRequest request) {
            // Skipped when the fragment is detached or its activity is finishing, so no
            // transaction starts on such a host.
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragmentManager = fragment.getChildFragmentManager();
                containerId = containerViewId;
                requestCampaignsIfNeed(this, request, null);
            }
        }

        public void display(FragmentActivity activity, String sessionUUID) {
            if (activity != null && !activity.isFinishing()) {
                display(activity, android.R.id.content, sessionUUID);
            }
        }

        public void display(FragmentActivity activity, int containerViewId, String sessionUUID) {
            if (activity != null && !activity.isFinishing()) {
                fragmentManager = activity.getSupportFragmentManager();
                containerId = containerViewId;
                // A null request makes the UUID show directly; an empty UUID shows nothing.
                requestCampaignsIfNeed(this, null, sessionUUID);
            }
        }

        public void display(Fragment fragment, int containerViewId, String sessionUUID) {
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragmentManager = fragment.getChildFragmentManager();
                containerId = containerViewId;
                requestCampaignsIfNeed(this, null, sessionUUID);
            }
        }

        /**
         * Set if you need apply progress indicator before web content loaded
         *
         * @param useProgress - true if you want to apply progress
         * @return DisplayBuilder instance
         */
        public DisplayBuilder setUseProgress(boolean useProgress) {
            isUseProgress = useProgress;
            return this;
        }

        /**
         * Set if you need apply special close button for web content
         *
         * @param showCloseBtn true if you want display close button on CTA opened window
         * @return DisplayBuilder instance
         */
        public DisplayBuilder setShowCloseBtn(boolean showCloseBtn) {
            isShowCloseBtn = showCloseBtn;
            return this;
        }

        /**
         * Set if you need to add campaign fragment to back stack. Usually you want to set true
         * when use {@link #display(Fragment, int, String)} or {@link #display(Fragment, int, WarplyInboxRequest)}
         *
         * @param addToBackStack true if you want return previous fragment or false instead
         * @return DisplayBuilder instance
         */
        public DisplayBuilder setAddToBackStack(boolean addToBackStack) {
            isAddToBackStack = addToBackStack;
            return this;
        }
    }
}

/*
 * Builds in code an overlay fragment that loads a session page, chosen by UUID, into a WarpView.
 * While the page loads it shows a pulsing logo, and it can also show a thin horizontal progress
 * bar and a close button. newInstance stores the options as arguments and onCreate reads them
 * back. onCreateView builds the views, and a one-shot layout listener then insets the page by an
 * eighth of the container width when a close button exists. onViewCreated starts the load, and the
 * close button removes the fragment from whichever fragment manager holds it.
 */
package ly.warp.sdk.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.views.WarpView;

public class WarpViewFragment extends Fragment {

    private static final String ARGS_KEY_SESSION_UUID = "args_key_session_uuid";
    private static final String ARGS_KEY_USE_PROGRESS = "args_key_use_progress";
    private static final String ARGS_KEY_SHOW_CLOSE_BTN = "args_key_show_close_btn";

    private String mSessionUuid;
    private boolean mIsUseProgress;
    private boolean mIsShowCloseBtn;
    private WarpView mWarpView;
    private ImageView mBtnClose;

    /**
     * The framework re-creates fragments through this empty constructor, so all options travel in
     * the arguments Bundle and not through constructor parameters.
     */
    public WarpViewFragment() {}

    public static WarpViewFragment newInstance() {
        // Defaults are no session, no progress bar and a close button; with a null UUID,
        // updatePage later loads nothing.
        return newInstance(null, false, true);
    }

    public static WarpViewFragment newInstance(String sessionUuid) {
        return newInstance(sessionUuid, false, true);
    }

    public static WarpViewFragment newInstance(String sessionUuid, boolean isUseProgress, boolean isShowCloseBtn) {
        final Bundle args = new Bundle();
        args.putString(ARGS_KEY_SESSION_UUID, sessionUuid);
        args.putBoolean(ARGS_KEY_USE_PROGRESS, isUseProgress);
        args.putBoolean(ARGS_KEY_SHOW_CLOSE_BTN, isShowCloseBtn);
        WarpViewFragment fragment = new WarpViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSessionUuid = getArguments().getString(ARGS_KEY_SESSION_UUID);
            // These fallbacks match the newInstance defaults, so a Bundle missing a key behaves
            // like the one-argument factory.
            mIsUseProgress = getArguments().getBoolean(ARGS_KEY_USE_PROGRESS, false);
            mIsShowCloseBtn = getArguments().getBoolean(ARGS_KEY_SHOW_CLOSE_BTN, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final RelativeLayout rootLayout = new RelativeLayout(getContext());
        rootLayout.setBackgroundColor(Color.parseColor(WarpConstants.WARPLY_THEME_TRANSPARENT_COLOR));
        // A clickable root consumes touches, so taps on the overlay do not reach views underneath
        // it.
        rootLayout.setClickable(true);

        // This starts as a centred, wrap-content box; the layout listener later stretches it to
        // fill the same inset area as the page.
        FrameLayout progressContainer = new FrameLayout(getContext());
        progressContainer.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams progressContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.addView(progressContainer, progressContainerParams);

        final ImageView ivLogo = new ImageView(getContext());
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        progressContainer.addView(ivLogo, logoParams);
        ivLogo.setImageDrawable(WarplyProperty.getProgressDrawable(getContext()));
        ivLogo.startAnimation(WarpUtils.getPulseAnimation());

        mWarpView = new WarpView(getContext());
        // INVISIBLE rather than GONE keeps its layout space; updatePage makes it visible once
        // there is a UUID to load.
        mWarpView.setVisibility(View.INVISIBLE);
        final RelativeLayout.LayoutParams warpViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // RelativeLayout draws later children above earlier ones, so once visible the page covers
        // the logo container.
        rootLayout.addView(mWarpView, warpViewParams);

        if (mIsUseProgress) {
            final ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setProgressDrawable(WarpUtils.getHorizontalProgressDrawable(WarplyProperty.getProgressColor(getContext())));
            final RelativeLayout.LayoutParams progressParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (7 * getResources().getDisplayMetrics().density + 0.5f));
            mWarpView.setProgressChangeListener(new WarpView.ProgressChangeListener() {
                @Override
                public void onProgressChanged(WebView webview, int progress) {
                    progressBar.setProgress(progress);
                    // Only at exactly 100 do the logo and bar fade out; any lower value, such as a
                    // new load starting at 10, fades them back in.
                    if (progressBar.getProgress() == 100) {
                        WarpUtils.animateVisibility(ivLogo, View.INVISIBLE);
                        WarpUtils.animateVisibility(progressBar, View.INVISIBLE);
                    } else {
                        WarpUtils.animateVisibility(ivLogo, View.VISIBLE);
                        WarpUtils.animateVisibility(progressBar, View.VISIBLE);
                    }
                }
            });
            // The bar has no layout rules, so it sits at the top-left of the root, and being added
            // after the page it draws above it.
            rootLayout.addView(progressBar, progressParams);
        }
        if (mIsShowCloseBtn) {
            mBtnClose = new ImageView(getContext());
            final RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rootLayout.addView(mBtnClose, closeBtnParams);

            Bitmap closeBtn = WarpUtils.getWarplyCloseBtn();
            // The pressed image is a copy of the close bitmap, drawn at alpha 127 (about half)
            // onto a blank ARGB bitmap of the same size.
            Bitmap closeBtnPressed = Bitmap.createBitmap(closeBtn.getWidth(), closeBtn.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(closeBtnPressed);
            Paint paint = new Paint();
            paint.setAlpha(127);
            canvas.drawBitmap(closeBtn, 0, 0, paint);

            BitmapDrawable bdNormal = new BitmapDrawable(getResources(), closeBtn);
            BitmapDrawable bdPressed = new BitmapDrawable(getResources(), closeBtnPressed);
            // Fully opaque, so while pressed the button shows the half-alpha copy drawn above.
            bdPressed.setAlpha(255);

            StateListDrawable sd = new StateListDrawable();
            // A StateListDrawable uses the first state set that matches, and the empty set matches
            // everything, so the pressed entry must come first.
            sd.addState(new int[] {android.R.attr.state_pressed}, bdPressed);
            sd.addState(new int[]{}, bdNormal);
            mBtnClose.setImageDrawable(sd);

            mBtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment may be held by the activity's manager or by a parent fragment's
                    // child manager, so each is checked by container id. Allowing state loss lets
                    // the removal go through even after state has been saved.
                    if (getActivity().getSupportFragmentManager().findFragmentById(getId()) != null) {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(WarpViewFragment.this).commitAllowingStateLoss();
                    } else if (getParentFragment() != null
                            && getParentFragment().getChildFragmentManager().findFragmentById(getId()) != null) {
                        getParentFragment().getChildFragmentManager().beginTransaction().remove(WarpViewFragment.this).commitAllowingStateLoss();
                    }
                }
            });
        }

        // Sizes are not known until layout has run, so this waits for a non-zero container size
        // and then removes itself so it runs once; before Jelly Bean the removal method had an
        // older name.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (container.getWidth() > 0 && container.getHeight() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // With a close button, every margin is a twelfth... no, an eighth of the
                    // container width, e.g. 1080 px wide gives 135 px on each side; without one,
                    // the page fills the whole root.
                    int size = mBtnClose == null ? 0 : container.getWidth()/8;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mWarpView.getLayoutParams();
                    layoutParams.setMargins(size, size, size, size);
                    mWarpView.setLayoutParams(layoutParams);

                    layoutParams = (RelativeLayout.LayoutParams) progressContainer.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.setMargins(size, size, size, size);
                    progressContainer.setLayoutParams(layoutParams);

                    if (mBtnClose != null) {
                        // measure(0, 0) asks for the icon's natural size. The padding then centres
                        // the icon in the top-right corner square of side size: with size 135 and
                        // a 48 px icon, 67 - 24 = 43 px of padding puts its centre 67 px from the
                        // top and right edges.
                        mBtnClose.measure(0, 0);
                        mBtnClose.setPadding(0, size/2 - mBtnClose.getMeasuredHeight()/2, size/2 - mBtnClose.getMeasuredWidth()/2, 0);
                    }
                }
            }
        });

        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits until the view exists, because updatePage needs mWarpView.
        updatePage();
    }

    private void updatePage() {
        // Without a view or a non-empty UUID the page stays invisible and nothing loads.
        if (mWarpView != null && !TextUtils.isEmpty(mSessionUuid)) {
            // When the UUID belongs to one of the last received campaigns, the inbox's cached
            // timestamps are cleared from preferences before loading.
            if (Warply.INSTANCE.getLastReceivedCampaigns() != null
                    && Warply.INSTANCE.getLastReceivedCampaigns().containsUuid(mSessionUuid)) {
                new WarplyPreferences(getActivity()).clearInboxLastCachedTimeStamps();
            }

            if (mWarpView.getVisibility() != View.VISIBLE) {
                mWarpView.setVisibility(View.VISIBLE);
            }
            mWarpView.loadWarpSessionUUID(mSessionUuid);
        }
    }
}

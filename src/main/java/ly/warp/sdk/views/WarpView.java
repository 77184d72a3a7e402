/*
 * Shows a campaign page in a WebView with JavaScript on, loaded by appending a session uuid to the
 * server's page URL. Page progress goes to at most one listener. Links that a WarplyUrlHandler
 * accepts go to that handler and are not loaded in the view. The handler starts as the class named
 * in warply.properties, created by reflection, and setWarplyUrlHandler can replace it at any time;
 * the uuid of the last load is kept for getLastSessionUUID.
 */
package ly.warp.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.WarplyUrlHandler;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * A WebView that shows a campaign's page, loaded by its session uuid from the server.
 */
public class WarpView extends WebView {

    /**
     * Set only by loadWarpSessionUUID, so it stays null until the first load.
     */
    private String mLastSessionUUID;
    private ProgressChangeListener mProgressChangeListener;
    private WarplyUrlHandler mWarplyUrlHandler;

    public WarpView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        mWarplyUrlHandler = createAppUrlHandler(context);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The listener is read at every progress change, so one set after construction
                // still takes effect; while it is null, progress is dropped.
                if (mProgressChangeListener != null) {
                    mProgressChangeListener.onProgressChanged(view, newProgress);
                }
            }
        });
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The field is read for every link, so a handler set later by setWarplyUrlHandler
                // applies from the next link on. Returning true stops the WebView from loading the
                // URL; returning false lets it load in this view.
                if (mWarplyUrlHandler != null && mWarplyUrlHandler.canHandleUrl(url)) {
                    mWarplyUrlHandler.handleUrl(view.getContext(), url);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * @return the handler the app names in warply.properties, or null
     */
    private static WarplyUrlHandler createAppUrlHandler(Context context) {
        String className = WarplyProperty.getWebActionListenerClassName(context);
        // When the property is missing or empty there is no handler, and every link loads in the
        // view.
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        try {
            // The class needs a public no-argument constructor. Any failure, such as a missing
            // class, a constructor that throws, or a class that is not a WarplyUrlHandler (the
            // failed cast), is logged and gives null, so building the view never fails on it.
            return (WarplyUrlHandler) Class.forName(className).newInstance();
        } catch (Exception e) {
            WarpUtils.warn("[WARP Trace] Cannot create the WebActionHandler " + className, e);
            return null;
        }
    }

    /**
     * Loads the page of the campaign with this session uuid.
     */
    public void loadWarpSessionUUID(String sessionUUID) {
        mLastSessionUUID = sessionUUID;
        loadUrl(WarplyProperty.getServerUrl(getContext(), WarpConstants.BASE_REMOTE_PAGE_URL) + sessionUUID);
    }

    public String getLastSessionUUID() {
        return mLastSessionUUID;
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        mProgressChangeListener = listener;
    }

    /**
     * Links the handler can take go to it instead of loading in the view.
     */
    public void setWarplyUrlHandler(WarplyUrlHandler urlHandler) {
        // Replaces the handler from warply.properties; null turns interception off.
        mWarplyUrlHandler = urlHandler;
    }

    public interface ProgressChangeListener {
        void onProgressChanged(WebView view, int newProgress);
    }
}

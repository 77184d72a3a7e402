package ly.warp.sdk.utils;

import android.content.Context;

/**
 * Takes the links of a campaign page that should not load inside it. An app may name its own
 * implementation, with a public no-argument constructor, as WebActionHandler in warply.properties.
 */
public interface WarplyUrlHandler {

    /**
     * @return true when {@link #handleUrl(Context, String)} should take the link instead of the
     * page
     */
    boolean canHandleUrl(String url);

    /**
     * Runs instead of loading the link, with the view's context; the page stays where it was.
     */
    void handleUrl(Context context, String url);
}

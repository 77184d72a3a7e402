package ly.warp.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ly.warp.sdk.R;
import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Logging, the device's registration values, the request signature and the view helpers of the
 * SDK.
 */
public class WarpUtils {

    private static final String TAG = "WarplySDK";

    private static final long ANIMATION_DURATION = 300;
    private static final long PULSE_DURATION = 800;

    // Logging: silent unless WarpConstants.DEBUG is set

    public static void log(String message) {
        if (WarpConstants.DEBUG) {
            Log.i(TAG, message);
        }
    }

    public static void log(String message, Throwable throwable) {
        if (WarpConstants.DEBUG) {
            Log.i(TAG, message, throwable);
        }
    }

    public static void warn(String message, Throwable throwable) {
        if (WarpConstants.DEBUG) {
            Log.w(TAG, message, throwable);
        }
    }

    public static void verbose(String message) {
        if (WarpConstants.DEBUG) {
            Log.v(TAG, message);
        }
    }

    // Registration values

    public static String getWebId(Context context) {
        return new WarplyPreferences(context).getWebId();
    }

    public static String getApiKey(Context context) {
        return new WarplyPreferences(context).getApiKey();
    }

    /**
     * @return true once the server gave this device a web id and an api key
     */
    public static boolean isRegisteredWarply(Context context) {
        // Both values are needed; a web id without an api key still counts as unregistered.
        return !TextUtils.isEmpty(getWebId(context)) && !TextUtils.isEmpty(getApiKey(context));
    }

    /**
     * @return the lowercase hex SHA-256 of the text, as the server checks the loyalty-signature
     * header
     */
    public static String produceSignature(String text) {
        try {
            // Hashing the UTF-8 bytes gives the same signature for the same text on every device.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder signature = new StringBuilder();
            for (byte b : digest) {
                // Each byte is formatted as its unsigned value, so 10 gives 0a and -1 gives ff; 32
                // bytes give 64 characters.
                signature.append(String.format("%02x", b));
            }
            return signature.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            warn("[WARP Trace] Failed producing the signature", e);
            // Returns "" rather than throwing, so callers always get a string.
            return "";
        }
    }

    /**
     * @return true when the app set a push sender id, so it asks for push registration
     */
    public static boolean isGCMEnabled(Context context) {
        return !TextUtils.isEmpty(WarpConstants.GCM_SENDER_ID);
    }

    /**
     * @return the push registration id, or "" before the push service gave one
     */
    public static String getRegistrationGCM(Context context) {
        return new WarplyPreferences(context).getRegistrationGCM();
    }

    // View helpers

    /**
     * Fades the view in or out and sets the given visibility.
     */
    public static void animateVisibility(View view, int visibility) {
        // Skipping when nothing changes keeps a visible view from replaying its fade-in.
        if (view.getVisibility() == visibility) {
            return;
        }
        AlphaAnimation animation = visibility == View.VISIBLE
                ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        animation.setDuration(ANIMATION_DURATION);
        view.startAnimation(animation);
        view.setVisibility(visibility);
    }

    /**
     * @return an endless fade out and in, for the logo shown while a page loads
     */
    public static Animation getPulseAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1f, 0.3f);
        animation.setDuration(PULSE_DURATION);
        animation.setRepeatCount(Animation.INFINITE);
        // Reverse mode fades back up, so one full pulse from 1 to 0.3 and back takes 1600 ms.
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    /**
     * @return a progress drawable for a horizontal ProgressBar, filled with the given colour
     */
    public static Drawable getHorizontalProgressDrawable(int color) {
        // ProgressBar sets the level of the layer with android.R.id.progress, and ClipDrawable
        // shows level/10000 of the width from the left, so progress 40 of 100 shows the left 40%.
        Drawable progress = new ClipDrawable(new ColorDrawable(color), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // The background layer is transparent, so only the filled part shows.
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), progress});
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        return drawable;
    }

    public static Bitmap getWarplyLogo() {
        // Decodes a new bitmap from the SDK's context on each call.
        return BitmapFactory.decodeResource(Warply.getWarplyContext().getResources(), R.drawable.warply_logo);
    }

    public static Bitmap getWarplyCloseBtn() {
        return BitmapFactory.decodeResource(Warply.getWarplyContext().getResources(), R.drawable.warply_close_btn);
    }
}

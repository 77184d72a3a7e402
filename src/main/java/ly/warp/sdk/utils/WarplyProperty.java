/*
 * Resolves SDK settings from two sources: a properties asset that is parsed again on every lookup,
 * and the host app's package data from PackageManager. Most public getters read one key and turn
 * its text into a boolean, a class name, a server address or a resource, resolving resource names
 * inside the app's own package. When a resource key is absent, empty or names nothing, the getter
 * falls back to a built-in default such as the theme color, the launcher icon, the stock star
 * drawable or the system notification sound. Caught lookup failures are logged through WarpUtils
 * rather than rethrown. The class keeps no state, so the calls can come in any order.
 */
package ly.warp.sdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ly.warp.sdk.R;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Reads SDK settings from the properties asset and the application's package info.
 */

public class WarplyProperty {
    /**
     * The file is opened from the root of the app's assets. If it is missing, every property read
     * logs the IOException and yields an empty string.
     */
    public static final String PROPERTIES_FILE = "warply.properties";

    /**
     * These are key names inside the properties file. Properties lookups are case-sensitive, so
     * the file must spell each key exactly this way.
     */
    public static final String KEY_UUID = "Uuid";
    public static final String KEY_SEND_PACKAGES = "SendPackages";
    public static final String KEY_PUSH_COLOR = "PushColor";
    public static final String KEY_PROGRESS_COLOR = "ProgressColor";
    public static final String KEY_PROGRESS_DRAWABLE = "ProgressDrawable";
    public static final String KEY_WEB_ACTION_HANDLER = "WebActionHandler";
    public static final String KEY_DEBUG = "Debug";
    public static final String KEY_PUSH_ICON = "PushIcon";
    public static final String KEY_PUSH_SOUND = "PushSound";
    public static final String KEY_BASE_URL = "BaseUrl";

    /**
     * Each call opens and parses the whole asset, and try-with-resources closes the stream on both
     * paths. The result is null when the file lacks the key and an empty string when the file
     * can't be read. Callers therefore test it with TextUtils.isEmpty, which covers both cases.
     */
    private static String getWarplyProperty(@NonNull Context context,
                                            @NonNull String property) {

        try (InputStream in = context.getResources().getAssets().open(PROPERTIES_FILE)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(property);
        } catch (IOException e) {
            WarpUtils.log(e.getMessage());
            return "";
        }
    }

    /**
     * Returns null when the package lookup fails. The bundle itself is also null when the manifest
     * declares no meta-data, and the typed readers below treat both nulls alike.
     */
    @Nullable
    private static Bundle getMetaData(@NonNull Context context) {

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);

            return applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.log("Metadata fail", e);
        }

        return null;
    }

    /**
     * A bundle without the key gives null, while a missing bundle gives an empty string.
     */
    private static String getStringMetadata(@NonNull Context context,
                                            @NonNull String key) {

        Bundle metaData = getMetaData(context);
        return metaData != null ? metaData.getString(key) : "";
    }

    private static boolean getBooleanMetadata(@NonNull Context context,
                                            @NonNull String key,
                                            boolean defaultResult) {

        Bundle metaData = getMetaData(context);
        return metaData != null ? metaData.getBoolean(key, defaultResult) : defaultResult;
    }

    private static int getIntMetadata(@NonNull Context context,
                                            @NonNull String key,
                                            int defaultResult) {

        Bundle metaData = getMetaData(context);
        return metaData != null ? metaData.getInt(key, defaultResult) : defaultResult;
    }

    /**
     * The caller's default survives only when the package lookup throws. Otherwise it is replaced
     * by the drawable for the app's icon id.
     */
    @NonNull
    private static Drawable getLauncherIcon(@NonNull Context context,
                                            @NonNull Drawable defaultIcon) {

        Drawable launcherIcon = defaultIcon;
        try {
            int resDrawableId =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).icon;

            launcherIcon = ContextCompat.getDrawable(context, resDrawableId);
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.log("Metadata fail", e);
        }

        return launcherIcon;
    }


    /**
     * Reads colorPrimary and recycles the TypedArray before returning. defaultColor comes back
     * when the attribute has no value, or when getColor rejects the value with
     * UnsupportedOperationException.
     */
    private static int getPrimaryColor(@NonNull Context context,
                                      int defaultColor) {

        try {
            TypedValue typedValue = new TypedValue();
            TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimary});

            int color = a.getColor(0, defaultColor);
            a.recycle();

            return color;
        } catch (UnsupportedOperationException e) {
            WarpUtils.log(e.getMessage());
            return defaultColor;
        }
    }

    /**
     * Yields 0 when the package can't be found, which looks the same as a real version code of 0.
     */
    public static int getAppVersionCode(@NonNull Context context) {

        PackageInfo pinfo = null;

        try {
            pinfo = context.getApplicationContext().getPackageManager().getPackageInfo(
                    context.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.log(e.getMessage());
        }

        return pinfo != null ? pinfo.versionCode : 0;
    }

    /**
     * The AND clears every bit except FLAG_DEBUGGABLE, so any nonzero result means a debuggable
     * build. A failed lookup counts as not debuggable.
     */
    public static boolean isInDevelopmentMode(@NonNull Context context) {

        boolean devmode = false;
        PackageManager packageManager = context.getPackageManager();

        try {
            int flags = packageManager.getApplicationInfo(context.getPackageName(), 0).flags;
            flags &= ApplicationInfo.FLAG_DEBUGGABLE;

            if (flags != 0)
                devmode = true;
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.log(e.getMessage());
        }

        return devmode;
    }

    /**
     * Returns the name of the first declared service whose plain label equals
     * METADATA_KEY_CUSTOM_GCM_INTENT_SERVICE. Unlabeled services are skipped. Null means no
     * service matched or the package lookup failed.
     */
    public static String getCustomPushServiceClassName(@NonNull Context context) {

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null && packageInfo.services.length > 0) {
                for (ServiceInfo serviceInfo: packageInfo.services) {
                    if (!TextUtils.isEmpty(serviceInfo.nonLocalizedLabel)
                            && WarpConstants.METADATA_KEY_CUSTOM_GCM_INTENT_SERVICE
                            .equals(serviceInfo.nonLocalizedLabel)) {
                        return serviceInfo.name;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            WarpUtils.log(e.getMessage());
        }

        return null;
    }

    public static String getAppUuid(@NonNull Context context) {
        return getWarplyProperty(context, KEY_UUID);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so null, empty, "yes" or
     * "1" all read as false.
     */
    public static boolean isDebugMode(@NonNull Context context) {
        return Boolean.parseBoolean(getWarplyProperty(context, KEY_DEBUG));
    }

    /**
     * Same parse as isDebugMode, so a missing key means false.
     */
    public static boolean isSendPackages(@NonNull Context context) {
        return Boolean.parseBoolean(getWarplyProperty(context, KEY_SEND_PACKAGES));
    }

    /**
     * The BaseUrl setting (scheme, host and port, e.g. http://127.0.0.1:8080) takes the place of
     * the production host in every server address the SDK builds; unset, the address stays.
     */
    public static String getServerUrl(@NonNull Context context, @NonNull String productionUrl) {
        String baseUrl = getWarplyProperty(context, KEY_BASE_URL);
        if (TextUtils.isEmpty(baseUrl)) {
            return productionUrl;
        }
        // Every occurrence of the production host is swapped for the configured value. That host
        // has no trailing slash, so BaseUrl must carry none either: with BaseUrl value B, BASE_URL
        // becomes B + "/api/mobile/v2/". Addresses that don't contain the host come back
        // unchanged.
        return productionUrl.replace(WarpConstants.WARPLY_PRODUCTION_BASE_URL, baseUrl);
    }

    public static String getWebActionListenerClassName(@NonNull Context context) {
        return getWarplyProperty(context, KEY_WEB_ACTION_HANDLER);
    }

    /**
     * ProgressColor names a color resource in the app package. getIdentifier returns 0 for an
     * unknown name, so the code then falls through to the theme color.
     */
    public static int getProgressColor(@NonNull Context context) {

        String progressColor = getWarplyProperty(context, KEY_PROGRESS_COLOR);

        if (!TextUtils.isEmpty(progressColor)) {
            int progressColorId = context.getResources().
                    getIdentifier(progressColor, "color", context.getPackageName());
            if (progressColorId > 0) {
                return ContextCompat.getColor(context, progressColorId);
            }
        }

        // fallback tint when neither the property nor the theme provides a color
        int warplyColor = Color.parseColor("#384047");
        int color = getPrimaryColor(context, warplyColor);

        // A theme color of opaque white or transparent is replaced by the fallback so the
        // tint stays visible.
        if (color == Color.WHITE || color == Color.TRANSPARENT)
            color = warplyColor;

        // Only exact values trigger the swap above, so a half-transparent white such as 0x80FFFFFF
        // is returned as is.
        return color;
    }

    /**
     * Resolution order is the drawable named by ProgressDrawable, then the app's launcher icon.
     * The bundled logo is used only if the package lookup in getLauncherIcon fails.
     */
    @NonNull
    public static Drawable getProgressDrawable(@NonNull Context context) {

        String progressDrawable = getWarplyProperty(context, KEY_PROGRESS_DRAWABLE);

        if (!TextUtils.isEmpty(progressDrawable)) {
            int progressDrawableId = context.getResources().
                    getIdentifier(progressDrawable, "drawable", context.getPackageName());
            if (progressDrawableId > 0) {
                return ContextCompat.getDrawable(context, progressDrawableId);
            }
        }

        // The logo bitmap is built before the lookup because getLauncherIcon needs its default up
        // front. It is discarded whenever the launcher icon resolves.
        Drawable drawable = new BitmapDrawable(context.getResources(), WarpUtils.getWarplyLogo());
        return getLauncherIcon(context, drawable);
    }

    /**
     * Same fallback chain as getProgressColor but keyed on PushColor, so the progress and
     * notification tints can differ.
     */
    public static int getPushColor(@NonNull Context context) {

        String pushColor = getWarplyProperty(context, KEY_PUSH_COLOR);

        if (!TextUtils.isEmpty(pushColor)) {
            int pushColorId = context.getResources().
                    getIdentifier(pushColor, "color", context.getPackageName());
            if (pushColorId > 0) {
                return ContextCompat.getColor(context, pushColorId);
            }
        }

        // fallback tint when neither the property nor the theme provides a color
        int warplyColor = Color.parseColor("#384047");
        int color = getPrimaryColor(context, warplyColor);

        if (color == Color.WHITE || color == Color.TRANSPARENT)
            color = warplyColor;

        return color;
    }

    /**
     * The returned id is never 0. An empty key keeps btn_star, and a name getIdentifier can't
     * resolve, e.g. "ic_push" with no such drawable, yields 0 and is reset to btn_star.
     */
    @DrawableRes
    public static int getPushIconResId(@NonNull Context context) {

        int iconId = android.R.drawable.btn_star;
        String pushIcon = getWarplyProperty(context, KEY_PUSH_ICON);

        if (!TextUtils.isEmpty(pushIcon)) {
            iconId = context.getResources().
                    getIdentifier(pushIcon, "drawable", context.getPackageName());
            if (iconId <= 0) {
                iconId = android.R.drawable.btn_star;
            }
        }

        return iconId;
    }

    public static Uri getPushSoundUri(@NonNull Context context) {

        Uri soundUri = null;
        String pushSound = getWarplyProperty(context, KEY_PUSH_SOUND);

        if (!TextUtils.isEmpty(pushSound)) {
            int soundId = context.getResources().
                    getIdentifier(pushSound, "raw", context.getPackageName());
            if (soundId > 0) {
                // the type/name form of a resource uri needs the resource name, not its id
                soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                        + "://" + context.getPackageName() + "/raw/" + pushSound);
            }
        }

        if (soundUri == null) {
            soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        }

        return soundUri;
    }
}

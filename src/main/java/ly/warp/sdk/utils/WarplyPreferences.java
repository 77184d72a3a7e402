package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SDK's values kept on the device, in the app's SharedPreferences. Server app variables are
 * kept as text under their own names and parsed by the typed getters.
 */
public class WarplyPreferences {

    /**
     * Every value below lives in this one file; renaming it leaves all saved values behind in the
     * old file.
     */
    private static final String PREFERENCES_NAME = "ly.warp.sdk.preferences";

    private static final String KEY_WEB_ID = "warply_web_id";
    private static final String KEY_API_KEY = "warply_api_key";
    private static final String KEY_REGISTRATION_GCM = "warply_registration_gcm";
    private static final String KEY_APP_STATUS = "warply_app_status";
    private static final String KEY_UPDATE_LOCATION_SERVICE_STATUS = "warply_update_location_service_status";
    /**
     * Timestamp keys are found by this prefix, so any other key starting with it, app variables
     * included, is cleared along with them.
     */
    private static final String PREFIX_INBOX_TIMESTAMP = "warply_inbox_timestamp_";
    private static final String PREFIX_INBOX_RESPONSE = "warply_inbox_response_";

    public static final String APP_STATUS_FOREGROUND = "foreground";
    public static final String APP_STATUS_BACKGROUND = "background";

    private final SharedPreferences mPreferences;

    public WarplyPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getWebId() {
        // Empty string, not null, until a web id is saved; the API key and GCM getters below
        // behave the same way.
        return mPreferences.getString(KEY_WEB_ID, "");
    }

    public void saveWebId(String webId) {
        mPreferences.edit().putString(KEY_WEB_ID, webId).apply();
    }

    public String getApiKey() {
        return mPreferences.getString(KEY_API_KEY, "");
    }

    public void saveApiKey(String apiKey) {
        mPreferences.edit().putString(KEY_API_KEY, apiKey).apply();
    }

    public String getRegistrationGCM() {
        return mPreferences.getString(KEY_REGISTRATION_GCM, "");
    }

    public void saveRegistrationGCM(String registrationId) {
        mPreferences.edit().putString(KEY_REGISTRATION_GCM, registrationId).apply();
    }

    /**
     * @return "foreground" while an activity of the app is started, else "background"
     */
    public String getAppStatus() {
        // An app that never saved a status counts as in the background.
        return mPreferences.getString(KEY_APP_STATUS, APP_STATUS_BACKGROUND);
    }

    public void saveAppStatus(String appStatus) {
        mPreferences.edit().putString(KEY_APP_STATUS, appStatus).apply();
    }

    public boolean isForeground() {
        // Putting the constant first makes this false for any value other than "foreground".
        return APP_STATUS_FOREGROUND.equals(getAppStatus());
    }

    /**
     * @return "on" while location reporting runs; "off" tells the reporting service to end
     */
    public String getUpdateLocationServiceStatus() {
        return mPreferences.getString(KEY_UPDATE_LOCATION_SERVICE_STATUS, "off");
    }

    public void saveUpdateLocationServiceStatus(String status) {
        mPreferences.edit().putString(KEY_UPDATE_LOCATION_SERVICE_STATUS, status).apply();
    }

    /**
     * Keeps an inbox answer and the time it came, under the request's signature.
     */
    public void saveInboxCache(String requestSignature, String response) {
        // The answer and its time go in one edit, so they are kept together or not at all.
        mPreferences.edit()
                .putString(PREFIX_INBOX_RESPONSE + requestSignature, response)
                .putLong(PREFIX_INBOX_TIMESTAMP + requestSignature, System.currentTimeMillis())
                .apply();
    }

    public String getInboxCachedResponse(String requestSignature) {
        // Null here, unlike the "" of the id getters, when nothing is kept for this signature.
        return mPreferences.getString(PREFIX_INBOX_RESPONSE + requestSignature, null);
    }

    /**
     * @return when the request's answer was kept, or 0 when none is
     */
    public long getInboxLastCachedTimeStamp(String requestSignature) {
        // Now minus 0 is larger than any cache age, so a missing time reads as stale.
        return mPreferences.getLong(PREFIX_INBOX_TIMESTAMP + requestSignature, 0);
    }

    /**
     * Forgets when every inbox answer was kept, so the next inbox requests go to the server.
     */
    public void clearInboxLastCachedTimeStamps() {
        // Removals are gathered in one editor while iterating the read map, then applied once;
        // kept answers stay and only their times go.
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String key : mPreferences.getAll().keySet()) {
            if (key.startsWith(PREFIX_INBOX_TIMESTAMP)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Keeps a server app variable as text under its own name.
     */
    public void saveString(String key, String value) {
        // Server names share this file with the SDK keys, so a variable named like warply_web_id
        // replaces that value.
        mPreferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        try {
            // An absent key passes null, which throws NumberFormatException like any non-number,
            // so "12" gives 12 while "12.5" or a missing value gives defaultValue.
            return Integer.parseInt(getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            // Same rule as getInt, and it also reads numbers beyond the int range, such as
            // "3000000000".
            return Long.parseLong(getString(key, null));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the values of a JSON array kept as text, or defaultValue when there is none
     */
    public String[] getStringArray(String key, String[] defaultValue) {
        String value = getString(key, null);
        // Absent text and invalid JSON both give defaultValue, while "[]" gives an empty array.
        if (value == null) {
            return defaultValue;
        }
        try {
            JSONArray array = new JSONArray(value);
            String[] result = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                result[i] = array.getString(i);
            }
            return result;
        } catch (JSONException e) {
            return defaultValue;
        }
    }
}

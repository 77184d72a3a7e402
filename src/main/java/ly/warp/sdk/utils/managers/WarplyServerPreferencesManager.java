package ly.warp.sdk.utils.managers;

import android.content.Context;

import java.util.Iterator;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONObject;

/**
 * The server-driven settings: the micro-app flags and app variables of the server's
 * application_data, kept on the device under their own names.
 */
public class WarplyServerPreferencesManager {

    /**
     * Keeps every value of the server's application_data as text under its own key.
     */
    public static void saveApplicationData(Context context, JSONObject applicationData) {
        WarplyPreferences preferences = new WarplyPreferences(context);
        Iterator<String> keys = applicationData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns every value to text: true becomes "true", 5 becomes "5", a nested
            // object its JSON text; keys left out of new data keep their old values.
            preferences.saveString(key, applicationData.optString(key));
        }
    }

    /**
     * @return true when the server's last application_data turned the micro app on
     */
    public static boolean isMicroAppActive(WarpConstants.MicroApp microApp) {
        // parseBoolean is true only for "true", ignoring case; a flag never saved reads as null
        // and so false.
        return Boolean.parseBoolean(new WarplyPreferences(Warply.getWarplyContext())
                .getString(microApp.getJsonKey(), null));
    }
}

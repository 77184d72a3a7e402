/*
 * Gathers the SDK's shared constants: base addresses and paths, HTTP header names, result codes,
 * timing intervals, manifest and server keys. It also holds enums that pair each setting with the
 * string used for it in JSON. Almost everything is final; DEBUG and GCM_SENDER_ID are plain static
 * fields that any code can assign at run time.
 */
package ly.warp.sdk.utils.constants;

public class WarpConstants {

    public static final String PATH_CONTEXT = "context";
    public static final String PATH_REGISTER = "register";
    public static final String GZIP = "gzip";

    public static final String SDK_VERSION = "4.2.1";
    /**
     * This begins with WARPLY_PRODUCTION_BASE_URL, which is what lets WarplyProperty.getServerUrl
     * redirect it. BASE_REMOTE_PAGE_URL works the same way.
     */
    public static final String BASE_URL = "https://engage.loyalty-host.example/api/mobile/v2/";
    public static final String BASE_REMOTE_PAGE_URL = "https://engage.loyalty-host.example/api/session/";
    /**
     * This doesn't contain the production host, so getServerUrl leaves it unchanged.
     */
    public static final String WARPLY_CAMPAIGN_VIEW_BASE_URL = "https://campaigns.loyalty-host.example";
    public static final String WARPLY_PRODUCTION_BASE_URL = "https://engage.loyalty-host.example";
    public static final String CHANNEL_ID = "warply_channel";

    /**
     * Computed in int arithmetic and then widened: 1000 * 60 * 10 = 600,000 ms.
     */
    public static final long INBOX_UPDATE_INTERVAL = 1000 * 60 * 10; // 10 min
    /**
     * 1000 * 60 * 60 = 3,600,000 ms, well inside int range before the widening to long.
     */
    public static final long GCM_WAIT_LIMIT = 1000 * 60 * 60; // 1 hour

    public static final String WARPLY_THEME_COLOR = "#384550";
    /**
     * Same RGB digits as WARPLY_THEME_COLOR with an alpha byte prepended, in the #AARRGGBB form
     * that Color.parseColor accepts.
     */
    public static final String WARPLY_THEME_TRANSPARENT_COLOR = "#A0384550";

    /**
     * Positive codes run from 1 to 12 and negative ones from -1 to -6. All of them are distinct,
     * so one switch can tell every outcome apart.
     */
    public static final int RESULT_CODE_SUCCESS = 1;
    public static final int RESULT_CODE_ERROR = 2;
    public static final int RESULT_CODE_NO_ACCESS = 3;
    public static final int RESULT_CODE_INVALID_CAMPAIGN = 4;
    public static final int RESULT_CODE_INVALID_APPLICATION = 5;
    public static final int RESULT_CODE_DEVICE_REGISTRATION_FAILED = 6;
    public static final int RESULT_CODE_INVALID_JSON = 7;
    public static final int RESULT_CODE_NOT_IMPLEMENTED = 8;
    public static final int RESULT_CODE_INVALID_WEB_ID = 9;
    public static final int RESULT_CODE_AUTHORISATION_FAILED = 10;
    public static final int RESULT_CODE_ERROR_COMMUNICATING_WITH_THIRD_PARTY_SERVICE = 11;
    public static final int RESULT_CODE_INVALID_API_IMPLEMENTATION = 12;

    public static final int RESULT_CODE_NO_INTERNET = -1;
    public static final int RESULT_CODE_PARSING_ERROR = -2;
    public static final int RESULT_CODE_SERVER_ERROR = -3;
    public static final int RESULT_CODE_NOT_REGISTERED = -4;
    public static final int RESULT_CODE_TIMEOUT = -5;
    public static final int RESULT_CODE_UNKNOWN = -6;

    /**
     * Not final, so it starts false and may be reassigned at run time.
     */
    public static boolean DEBUG = false;
    /**
     * There is no initializer, so this is null until some code assigns it.
     */
    public static String GCM_SENDER_ID;
    public static final boolean POST_DATA_ON_REGISTRATION = true;


    public static final String JSON = "application/json";
    /**
     * HEADER_ACCEPT and HEADER_ACCEPT_ENCODING below use standard HTTP names, while these
     * signature, bundle, date and web-id headers use custom names.
     */
    public static final String HEADER_SIGNATURE = "loyalty-signature";
    public static final String HEADER_LOYALTY_BUNDLE_ID = "loyalty-bundle-id";
    public static final String HEADER_DATE = "loyalty-date";
    public static final String HEADER_WEB_ID = "loyalty-web-id";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    public static final String WARP_ENABLED = "warp_enabled";
    public static final String DEVICE_STATUS = "device_status";


    // Manifest meta-data keys

    public static final String METADATA_KEY_API_KEY = "warp_uuid";
    public static final String METADATA_KEY_DEBUG = "warp_debug_mode";
    public static final String METADATA_KEY_ACTION_HANDLER = "warply_custom_action_handler";
    /**
     * Although grouped with the meta-data keys, WarplyProperty.getCustomPushServiceClassName
     * compares this value against a service's label.
     */
    public static final String METADATA_KEY_CUSTOM_GCM_INTENT_SERVICE = "warply_custom_gcm_intent_service";


    // Microapp names
    public static final String MICROAPP_APPLICATION_PAGE_ID = "NB_APP";
    public static final String MICROAPP_APPLICATION_DATA = "application_data";
    public static final String MICROAPP_BEACON = "beacon";
    public static final String MICROAPP_CAMPAIGNS = "offers";
    public static final String MICROAPP_CAMPAIGNS_STANDARD_OFFER = "standard-offer";
    public static final String MICROAPP_CAMPAIGNS_STANDARD_OFFER_NO_DATE = "standard-offer-no-date";
    public static final String MICROAPP_CONSUMER_DATA = "consumer_data";
    public static final String MICROAPP_DEVICE_INFO = "device_info";
    public static final String MICROAPP_GEOFENCING = "geofencing";
    public static final String MICROAPP_GEOFENCING_ACTION = "tracking";
    public static final String MICROAPP_GEOFENCING_ACTION_GET_POIS = "get_pois";
    public static final String MICROAPP_LOGIN_DATA = "login_data";
    public static final String MICROAPP_USER_TAG = "tags";
    public static final String MICROAPP_USER_TAG_ADD_ACTION = "add_tags";
    public static final String MICROAPP_USER_TAG_REMOVE_ACTION = "remove_tags";
    public static final String MICROAPP_INAPP_ANALYTICS = "inapp_analytics";
    public static final String MICROAPP_USER_SESSION = "user_session";
    public static final String MICROAPP_USER_PACKAGES = "user_packages";
    public static final String MICROAPP_USER_INVITE = "invite_user";

    //Api app variables keys
    public static final String KEY_APP_VAR_UPDATE_FORCE = "ANDROID_FORCE_UPDATE";
    public static final String KEY_APP_VAR_UPDATE_HAS = "ANDROID_HAS_UPDATE";
    public static final String KEY_APP_VAR_UPDATE_VERSION_CODE = "ANDROID_NEW_VERSION";
    public static final String KEY_APP_VAR_BEACON_TIME_INTERVAL_TO_RESEND = "BEACON_TIME_INTERVAL_TO_RESEND";
    public static final String KEY_APP_VAR_BEACON_TIME_INTERVAL = "BEACON_TIME_INTERVAL";
    public static final String KEY_APP_VAR_BEACON_MAX_DISTANCE = "BEACON_MAX_DISTANCE";
    public static final String KEY_APP_VAR_BEACON_LAYOUTS = "BEACON_LAYOUTS";


    /**
     * Each mode maps to a lowercase JSON string. Use getJsonKey rather than name(), which returns
     * the uppercase constant name.
     */
    public enum LocationModes {
        OFF("off"),
        PASSIVE("passive"),
        NETWORK("network"),
        GPS("gps");

        /**
         * Set once in the constructor and exposed only through the getter.
         */
        private String jsonKey;

        LocationModes(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {
            return jsonKey;
        }
    }

    /**
     * The Java name and the JSON key differ, e.g. FOREGROUND_MIN_TIME is keyed as
     * ANDROID_FOREGROUND_MIN_TIME_FILTER, so lookups must go through getJsonKey.
     */
    public enum LocationSetting {
        LOCATION_FOREGROUND_MODE("ANDROID_LOCATION_FOREGROUND_MODE"),
        FOREGROUND_MIN_TIME("ANDROID_FOREGROUND_MIN_TIME_FILTER"),
        FOREGROUND_MIN_DISTANCE("ANDROID_FOREGROUND_MIN_DISTANCE_FILTER"),
        LOCATION_BACKGROUND_MODE("ANDROID_LOCATION_BACKGROUND_MODE"),
        BACKGROUND_MIN_TIME("ANDROID_BACKGROUND_MIN_TIME_FILTER"),
        BACKGROUND_MIN_DISTANCE("ANDROID_BACKGROUND_MIN_DISTANCE_FILTER"),
        FEATURES_CHECK_INTERVAL("FEATURES_CHECK_INTERVAL"),
        GEOFENCING_POIS_ENABLED("GEOFENCING_POIS_ENABLED");

        private String jsonKey;

        LocationSetting(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {
            return jsonKey;
        }
    }

    /**
     * Bare states with no payload: one registered and one unregistered value for each of the GCM
     * and WARPLY sides.
     */
    public enum ServiceRegistrationCallback {
        REGISTERED_GCM, REGISTERED_WARPLY, UNREGISTERED_GCM, UNREGISTERED_WARPLY
    }

    /**
     * Each constant carries the name of the flag that enables it. RADIO_SILENT is keyed by
     * WARPLY_ENABLED, so a match by constant name would miss it.
     */
    public enum MicroApp {
        CONSUMER("CONSUMER_DATA_ENABLED"),
        APPLICATION_DATA("APPLICATION_DATA_ENABLED"),
        OFFERS("OFFERS_ENABLED"),
        LIFECYCLE_ANALYTICS("LIFECYCLE_ANALYTICS_ENABLED"),
        CUSTOM_ANALYTICS("CUSTOM_ANALYTICS_ENABLED"),
        USER_TAGGING("USER_TAGGING_ENABLED"),
        DEVICE_INFO("DEVICE_INFO_ENABLED"),
        USER_SESSION("USER_SESSION_ENABLED"),
        BEACONS("BEACON_ENABLED"),
        RADIO_SILENT("WARPLY_ENABLED");

        private String jsonKey;

        MicroApp(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {
            return jsonKey;
        }
    }

}

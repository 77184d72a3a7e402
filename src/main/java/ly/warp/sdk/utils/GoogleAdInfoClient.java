// Stand-in for the advertising-id lookup of Google Play services: Play services are a host that
// this build does not hold, so no advertising info is ever available and the device info sends an
// empty advertising id.
package ly.warp.sdk.utils;

import android.content.Context;

/**
 * The device's advertising id, from Google Play services where they are present.
 */
public class GoogleAdInfoClient {

    /**
     * @return the device's advertising info, or null where Play services are absent (always here)
     */
    public static GoogleAdInfo getGoogleAdvertisingInfo(Context context) {
        return null;
    }

    /**
     * The advertising id and the user's limit-ad-tracking choice.
     */
    public static class GoogleAdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        public GoogleAdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }
}

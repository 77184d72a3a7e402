/*
 * Gathers device, OS, network and identifier details from Android system services and Build fields
 * and hands them out as JSON. collectToJson and getRegistrationParams each run an AsyncTask that
 * fills a JSONObject on a background thread by calling the getters in this class, then pass it to
 * the callback's onSuccess on the main thread. Every getter reads the single Context given to the
 * constructor. When that Context is an Activity, the constructor also starts a READ_PHONE_STATE
 * request so that the phone-state readers can later succeed. getInstalledPackages runs
 * synchronously on the caller's thread.
 */
package ly.warp.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class which collect's the Device Information
 */
public class WarplyDeviceInfoCollector {

    private Context mContext;

    public WarplyDeviceInfoCollector(Context context) {
        mContext = context;

        // Only an Activity triggers the request. PermissionsUtil waits on its own thread until the
        // app is in the foreground and gets no callback here, so the collector never learns the
        // outcome, and getImei checks the grant itself on each call.
        if(context instanceof Activity){
            PermissionsUtil requestPermsUtil = new PermissionsUtil(context,null,Manifest.permission.READ_PHONE_STATE);
            requestPermsUtil.requestPermissions();
        }
    }

    /**
     * Dump all the SDK's Device information into a JSON.
     * The request will be execute async and will received back throw the callback.
     *
     * @param callback to receive the JSON when it's ready.
     */
    public void collectToJson(final SimpleCallbackReceiver<JSONObject> callback) {
        // doInBackground runs off the main thread and onPostExecute runs on it, so the receiver is
        // always called on the main thread.
        new AsyncTask<Void, JSONObject, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {

                JSONObject jsonData = new JSONObject();

                // All keys share one try block: if a putOpt throws, the keys already added stay,
                // the rest are skipped, and the partly filled object is still returned.
                try {
                    jsonData.putOpt("platform", "android");

                    jsonData.putOpt("development", isInDevelopmentMode());
                    jsonData.putOpt("carrier_name", getCarrierName());

                    //Registration Data
                    jsonData.putOpt("registration_gcm", getRegistrationGCM());
                    // putOpt skips a null value, so if Settings.Secure has no ANDROID_ID this key
                    // is absent rather than null.
                    jsonData.putOpt("absolute_android_device_id",getAndroidDeviceId());
                    jsonData.putOpt("android_device_id", getHardwareId());
                    jsonData.putOpt("android_device_id_new", getUniqueDeviceId());


                    //Device Data
                    jsonData.putOpt("manufacturer", getDeviceManufacturer());
                    jsonData.putOpt("android_phone_model", getDeviceModel());
                    jsonData.putOpt("android_os_version", getOsVersion());
                    jsonData.putOpt("android_os_api_level", getAndroidSDKVersion());
                    jsonData.putOpt("android_device", getDeviceName());

                    // Width comes first: a display 1080 wide and 1920 tall gives "1080x1920".
                    jsonData.putOpt("screen_resolution", getDisplayWidth() +"x"+ getDisplayHeight());

                    GoogleAdInfoClient.GoogleAdInfo googleAdvertisingInfo = GoogleAdInfoClient.getGoogleAdvertisingInfo(mContext);
                    jsonData.putOpt("advertising_id", googleAdvertisingInfo != null ? googleAdvertisingInfo.getId() : "");
                    // Without advertising info both keys get an empty string, so the opt-out value
                    // is a boolean when known and a string otherwise.
                    jsonData.putOpt("opt_out_of_interest_based_ads_enabled", googleAdvertisingInfo != null ? googleAdvertisingInfo.isLimitAdTrackingEnabled() : "");

                } catch (JSONException e) {
                    WarpUtils.log("************* WARPLY Warning ********************");
                    WarpUtils.log("Problem when creating Device Info JSON", e);
                    WarpUtils.log("*************************************************");
                }
                return jsonData;
            }

            @Override
            protected void onPostExecute(JSONObject s) {
                super.onPostExecute(s);
                // callback must be non-null; it is dereferenced here on the main thread.
                callback.onSuccess(s);
            }
        }.execute();
    }

    /**
     * Builds a smaller, identifier-only JSON with the same background-then-main-thread flow as
     * collectToJson; its advertising key is advertising_identifier, not advertising_id.
     */
    public void getRegistrationParams(final SimpleCallbackReceiver<JSONObject> callback) {
        new AsyncTask<Void, JSONObject, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {

                JSONObject jsonData = new JSONObject();

                try {

                    GoogleAdInfoClient.GoogleAdInfo googleAdvertisingInfo = GoogleAdInfoClient.getGoogleAdvertisingInfo(mContext);
                    jsonData.putOpt("advertising_identifier", googleAdvertisingInfo != null ? googleAdvertisingInfo.getId() : "");
                    jsonData.putOpt("absolute_android_device_id",getAndroidDeviceId());
                    jsonData.putOpt("android_device_id", getHardwareId());
                    jsonData.putOpt("android_device_id_new", getUniqueDeviceId());
                } catch (JSONException e) {
                    WarpUtils.log("************* WARPLY Warning ********************");
                    WarpUtils.log("Problem when creating Device Info JSON", e);
                    WarpUtils.log("*************************************************");
                }
                return jsonData;
            }

            @Override
            protected void onPostExecute(JSONObject s) {
                super.onPostExecute(s);
                callback.onSuccess(s);
            }
        }.execute();
    }

    private String hashToString(int s) {
        StringBuilder result = new StringBuilder();
        String str = Integer.toHexString(s);

        char[] arr = new char[8-str.length()];
        Arrays.fill(arr, '0');
        str = new String(arr) + str;
        int counter = 0;
        for (int i = str.length()-1; i>=0; i--) {
            counter++;
            result.insert(0, str.subSequence(i,i+1));
            if ( counter == 4 ){
                result.insert(0, "");
                counter = 0;
            }
        }

        return result.toString();
    }

    public String isInDevelopmentMode(){
        // Returns the flag as the text "true" or "false", not as a boolean.
        return String.valueOf(WarplyProperty.isInDevelopmentMode(mContext));
    }
    /**
     * Collect the device Carrier Name related to his mobile company
     *
     * @return the Carrier Name
     */
    public String getCarrierName(){
        TelephonyManager tMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager gives an empty string rather than null.
        if (tMgr != null) {
            return tMgr.getNetworkOperatorName();
        }
        return "";
    }


    public String getRegistrationGCM() {
        String regGCM = "";
        // With GCM off the value is the literal text "Disabled" instead of a registration token.
        if (WarpUtils.isGCMEnabled(mContext)) {
            regGCM = WarpUtils.getRegistrationGCM(mContext);
        } else {
            regGCM = "Disabled";
        }
        return regGCM;
    }

    public String getHardwareId(){
        // Build.SERIAL is used only when it is set and not Build.UNKNOWN; otherwise the result is
        // an empty string, which adds nothing to the string built in getUniqueDeviceId.
        if (Build.SERIAL != null && !Build.SERIAL.equals(Build.UNKNOWN))
            return Build.SERIAL;
        return "";
    }

    public String getImei(){

        // Without READ_PHONE_STATE, and on any exception from getDeviceId, the result is the
        // marker "-" rather than null or empty.
        if(!PermissionsUtil.hasPermission(mContext,Manifest.permission.READ_PHONE_STATE)){
            return "-";
        }
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return telephonyManager.getDeviceId();


        } catch (Exception ex) {
            if (WarpConstants.DEBUG) {
                ex.printStackTrace();
            }
        }
        return "-";
    }

    public String getAndroidDeviceId(){

        // ANDROID_ID may be null; putOpt then skips the key, and string concatenation turns it
        // into the text "null".
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public String getBluetoothMac(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Needs both a default adapter and the BLUETOOTH permission; otherwise the result is an
        // empty string.
        if(bluetoothAdapter != null && PermissionsUtil.hasPermission(mContext,PermissionsUtil.SAFE_PERMISSION_BLUETOOTH)){
            return bluetoothAdapter.getAddress();
        }
        return "";
    }

    /**
     * Builds a digit prefix from Build field lengths, appends the serial and ANDROID_ID, hashes
     * the result with SHA-256 and Base64-encodes the digest. Each Build field adds one digit, its
     * length mod 10: for example, a 12-character MODEL adds 2, so the prefix is "35" followed by
     * 13 such digits, 15 characters in all. On API 21 and later, the first SUPPORTED_ABIS entry
     * takes the place of CPU_ABI.
     */
    public String getUniqueDeviceId(){

        /*
         * Pseudo-Unique ID built from a combination of several device information
         * available via the Android API, hashed with SHA-256.
         */


        String devIdShort = new StringBuilder().append("35")
                .append(Build.BOARD.length() % 10)
                .append(Build.BRAND.length() % 10)
                .append((Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS[0]:Build.CPU_ABI).length() % 10)
                .append(Build.DEVICE.length() % 10)
                .append(Build.DISPLAY.length() % 10)
                .append(Build.HOST.length() % 10)
                .append(Build.ID.length() % 10)
                .append(Build.MANUFACTURER.length() % 10)
                .append(Build.MODEL.length() % 10)
                .append(Build.PRODUCT.length() % 10)
                .append(Build.TAGS.length() % 10)
                .append(Build.TYPE.length() % 10)
                .append(Build.USER.length() % 10).toString(); //13 digits

        String hardwareId = getHardwareId();
        getImei();

        // With an empty serial and ANDROID_ID "abc", the result is the 15-digit prefix followed by
        // "abc". The same device fields always give the same string, so the id changes only when
        // one of them changes.
        String uniqueId = devIdShort + hardwareId + getAndroidDeviceId();

        // These platform-charset bytes are the fallback: if SHA-256 or UTF-8 is unavailable, the
        // unhashed string is what gets encoded.
        byte[] strBytes = uniqueId.getBytes();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            strBytes = md.digest(uniqueId.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }

        // A 32-byte SHA-256 digest encodes to 44 Base64 characters; NO_WRAP keeps them on one line
        // with no trailing newline.
        uniqueId = Base64.encodeToString(strBytes, Base64.NO_WRAP);


        return uniqueId;
    }


    /**
     * Collect the Device Manufacturer
     */
    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Collect the Device Model
     */
    public String getDeviceModel() {

        // MODEL "X1" with PRODUCT "x1eu" gives "X1 (x1eu)"; an empty or null PRODUCT gives MODEL
        // alone.
        if(!TextUtils.isEmpty(Build.PRODUCT) ) {
            return Build.MODEL + " (" + Build.PRODUCT + ")";
        }
        return Build.MODEL;
    }

    /**
     * Collect the Device Os Version
     */
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Collect the Android SDK version
     */
    public String getAndroidSDKVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Collect the Device Name
     */
    public String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * From API 13 the size comes from Display.getSize; older releases fall back to the deprecated
     * getHeight, which the annotation silences. getDisplayWidth does the same for the x value.
     */
    @SuppressWarnings("deprecation")
    public int getDisplayHeight() {

            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                return size.y;
            } else {
                return display.getHeight();
            }
    }

    @SuppressWarnings("deprecation")
    public int getDisplayWidth() {

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            return size.x;
        } else {
            return display.getWidth();
        }
    }

    /**
     *
     * @param includeSystemApps if false, system and vendor apps are left out
     * @return the Installed Applications on the Android Phone that have a launch intent.
     */
    public JSONObject getInstalledPackages(boolean includeSystemApps) {
        JSONArray list = new JSONArray();
        PackageManager packageManager = mContext.getPackageManager();
        List<PackageInfo> listPackageInformation = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInformation : listPackageInformation) {
            String packageName = packageInformation.packageName;
            // With includeSystemApps false, a package is kept only if it has a versionName and its
            // name contains none of "com.android", "com.google" or the lower-cased manufacturer;
            // manufacturer "XYZ" drops any name containing "xyz".
            if (includeSystemApps || (packageInformation.versionName != null && !packageName.contains("com.android") && !packageName.contains("com.google") &&  !packageName.contains(Build.MANUFACTURER.toLowerCase()) )) {
                // Whether or not system apps are included, only packages with a launch intent are
                // listed.
                if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                    try {
                        JSONObject packageJson = new JSONObject();
                        packageJson.putOpt("package_name", packageName);
                        packageJson.putOpt("app_name", packageInformation.applicationInfo.loadLabel(packageManager).toString());
                        packageJson.putOpt("app_version", packageInformation.versionName);
                        list.put(packageJson);
                    } catch (JSONException e) {
                        WarpUtils.warn("[WARPLY Packages Installed] Error on JSON creation ", e);
                    }
                }
            }
        }

        JSONObject result = new JSONObject();
        try {
            // packages_count is the number of entries that made it into the array, not the number
            // of installed packages.
            result.putOpt("packages_count", list.length());
            result.putOpt("packages", list);
        } catch (JSONException e) {
            WarpUtils.warn("[WARPLY Packages Installed] Error on JSON creation ", e);
        }
        return result;
    }
}

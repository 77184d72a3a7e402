package ly.warp.sdk.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.WarpGeoFence;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyLocationManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update user location service which fetches the user's information and updates the location accordingly.
 */
public class UpdateUserLocationService extends Service {

    /**
     * Drives the periodic check; regulateLocationReporting replaces it with a new Timer when the
     * check interval changes, and onDestroy cancels whichever instance is current.
     */
    Timer timer;
    /**
     * Set only from the server settings in regulateLocationReporting, so it stays false until the
     * first settings response arrives; until then every location in onStartCommand is sent without
     * a fence check.
     */
    boolean geofencingEnabled = false;
    /**
     * Null until retrieveGeofences succeeds, and set back to null when the request or the parsing
     * fails, which makes a later timer tick request the list again.
     */
    private List<WarpGeoFence> geofences = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only driven through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        // The first check runs immediately (delay 0) and then every defaultCheckInterval seconds,
        // which starts at 30, so every 30000 ms.
        timer = new Timer();
        timer.schedule(new CheckTask(), 0, defaultCheckInterval * 1000);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Last settings passed to startReportingLocation, so reporting is restarted only when the
     * provider, time or distance changes. They start at 0, so the first non-zero setting always
     * triggers a start; the provider goes back to 0 (OFF) when that reporting stops or is replaced.
     */
    int lastForProvider, lastBacProvider;
    float lastForTime, lastBacTime;
    double lastForDistance, lastBacDistance;
    /**
     * Check period in seconds; it starts at 30 and is replaced by the server's
     * FEATURES_CHECK_INTERVAL, whose fallback is 86400, once settings are read.
     */
    int defaultCheckInterval = 30;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the service; CheckTask posts here so the checks do not run on the Timer thread.
     */
    final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // The stored status is reread on every tick, so switching it to "off" stops the timer
            // and the service at the next check, and no regulation runs on that tick.
            if (new WarplyPreferences(Warply.getWarplyContext()).getUpdateLocationServiceStatus().equals("off")) {
                timer.cancel();
                stopSelf();
                return false;
            }else{
                // Because geofencingEnabled is only set by a settings response, the geofence list
                // is first requested on a tick after that response; an empty list counts as
                // missing and is requested again on each tick.
                if (isGeofencingEnabled()){
                    if (getGeofences()==null || getGeofences().isEmpty()){
                        //if geofencing is enabled and user has no geofences then retrieve them
                        retrieveGeofences();
                    }
                }
            }

            Log.i("regulation", "regulation started");
            regulateLocationReporting();
            return false;
        }
    });

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Locations come in as a parcelable extra; null intents and intents without the extra
            // do nothing.
            Location location = intent.getParcelableExtra("LOCATION_KEY");

            if (location != null) {
                // With geofencing on and no geofences loaded yet, isInsideFence returns false, so
                // the location is dropped.
                if (isGeofencingEnabled()){
                    //geofencing is enabled
                    if (isInsideFence(location.getLatitude(), location.getLongitude())){
                        //location is inside geofence
                        sendLocationData(location.getLatitude(), location.getLongitude());
                    }
                }else{
                    //geofencing is disabled
                    sendLocationData(location.getLatitude(), location.getLongitude());
                }
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // intents are still pending delivery.
        return Service.START_NOT_STICKY;
    }

    /**
     * Posts the coordinates as a "tracking" action to the geofencing microapp; the post goes out
     * only when LocationChangedReceiver.wClient is set, and a successful response is ignored.
     */
    private void sendLocationData(double lat, double lng){
        JSONObject dataJSON = new JSONObject();

        try {
            dataJSON.putOpt("action", "tracking");
            dataJSON.putOpt("lat", lat);
            dataJSON.putOpt("lon", lng);
        } catch (JSONException e) {
            WarpUtils.log("JSON Exception thrown while creating the object in sendLocationData at WarplyLocationManager", e);
        }

        if (LocationChangedReceiver.wClient == null) {
            WarpUtils.log("Could not send user location data. You must registrer to warply first");
        } else {
            Warply.postReceiveMicroappData("geofencing", dataJSON, new CallbackReceiver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {

                }

                @Override
                public void onFailure(int warpErrorCode) {
                    WarpUtils.log("failed during sending location data with error " + warpErrorCode);
                }
            });
        }
    }

    /**
     * Requests the points of interest with a "get_pois" action and rebuilds the geofence list from
     * the response's context.MAPP_GEOFENCING array.
     */
    private void retrieveGeofences() {
        if (!isGeofencingEnabled()) {
            return;
        }

        JSONObject dataJSON = new JSONObject();

        try {
            dataJSON.putOpt("action", "get_pois");
        } catch (JSONException e) {
            WarpUtils.log("JSON Exception thrown while creating the object in retrieveGeofences at WarplyLocationManager", e);
            return;
        }

        if (LocationChangedReceiver.wClient == null) {
            WarpUtils.log("Could not get geofencing data. You must registrer to warply first");
        } else {
            Warply.postReceiveMicroappData("geofencing", dataJSON, new CallbackReceiver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject context = response.optJSONObject("context");
                    // If the response has no context object, the current list is left as it was,
                    // whether null or not.
                    if (context != null) {
                        try {
                            JSONArray jsonArray = context.getJSONArray("MAPP_GEOFENCING");
                            // The old list is replaced, not merged; an empty array yields an empty
                            // list, which the handler treats as missing.
                            geofences = new ArrayList<WarpGeoFence>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                getGeofences().add(new WarpGeoFence(jsonArray.getJSONObject(i)));
                            }
                        } catch (JSONException jex) {
                            // A missing MAPP_GEOFENCING key or a malformed entry lands here, so no
                            // partial list is kept.
                            geofences = null;
                            WarpUtils.log("failed during parsing geofencing data.");
                        }
                    }
                }

                @Override
                public void onFailure(int warpErrorCode) {
                    geofences = null;
                    WarpUtils.log("failed during getting geofencing data with error " + warpErrorCode);
                }
            });
        }
    }

    /**
     * Returns true as soon as any loaded fence contains the point; a null or empty list yields
     * false.
     */
    public boolean isInsideFence(double lat, double lng){
        if (getGeofences()==null){
            return false;
        }

        for (WarpGeoFence geofence: getGeofences()){
            if (geofence.isInsideFence(lat, lng)){
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on the Timer's background thread and only sends message 0 to the handler, where the
     * actual check happens.
     */
    class CheckTask extends TimerTask {

        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Fetches the application context from the server and applies its location settings: the check
     * interval, the geofencing flag, and the provider, minimum time and minimum distance for
     * foreground and background reporting. All of this happens inside the callback, so the fields
     * change only after the response arrives.
     */
    private void regulateLocationReporting() {
        Warply.getContext(new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject context = response.optJSONObject("context");
                if (context != null) {
                    JSONObject data = context.optJSONObject("application_data");
                    if (data != null) {
                        // Missing keys fall back to mode 0, 60 seconds and 100 meters; mode values
                        // are compared with LocationModes.OFF.ordinal() and used as indexes into
                        // LocationModes.values(), so they must be valid ordinals.
                        int mode = WarpJSONParser.getIntFromJSONObject(data, WarpConstants.LocationSetting.LOCATION_FOREGROUND_MODE.getJsonKey(), 0);
                        long foregroundMinTime = WarpJSONParser.getIntFromJSONObject(data, WarpConstants.LocationSetting.FOREGROUND_MIN_TIME.getJsonKey(), 60);
                        float foregroundMinDistance = WarpJSONParser.getIntFromJSONObject(data, WarpConstants.LocationSetting.FOREGROUND_MIN_DISTANCE.getJsonKey(), 100);

                        int bMode = WarpJSONParser.getIntFromJSONObject(data, WarpConstants.LocationSetting.LOCATION_BACKGROUND_MODE.getJsonKey(), 0);
                        long backgroundMinTime = WarpJSONParser.getIntFromJSONObject(data, WarpConstants.LocationSetting.BACKGROUND_MIN_TIME.getJsonKey(), 60);
                        float backgroundMinDistance = WarpJSONParser.getIntFromJSONObject(data, WarpConstants.LocationSetting.BACKGROUND_MIN_DISTANCE.getJsonKey(), 100);

                        // Example: the server fallback of 86400 differs from the starting value
                        // 30, so the timer is rebuilt, fires at once and then every 86400000 ms;
                        // that immediate check reads 86400 again and leaves the timer alone.
                        int checkInterval = WarpJSONParser.getIntFromJSONObject(data, WarpConstants.LocationSetting.FEATURES_CHECK_INTERVAL.getJsonKey(), 86400);

                        geofencingEnabled = WarpJSONParser.getBooleanFromJSONObject(data, WarpConstants.LocationSetting.GEOFENCING_POIS_ENABLED.getJsonKey(), false);

                        Log.i("notification interval", Integer.toString(checkInterval));
                        // The Timer is cancelled and recreated because a scheduled period cannot
                        // be changed, and a cancelled Timer cannot be reused; the new schedule
                        // also starts with an immediate check.
                        if (checkInterval != defaultCheckInterval) {
                            defaultCheckInterval = checkInterval;
                            timer.cancel();
                            timer = new Timer();
                            timer.schedule(new CheckTask(), 0, defaultCheckInterval * 1000);
                        }

                        Context mContext = Warply.getWarplyContext();

                        String appStatus = new WarplyPreferences(mContext).getAppStatus();

                        // With both modes off, reporting and the connectivity-changed receiver are
                        // both turned off.
                        if (mode == WarpConstants.LocationModes.OFF.ordinal() && bMode == WarpConstants.LocationModes.OFF.ordinal()) {
                            WarplyLocationManager.stopReportingLocation(mContext);
                            WarplyLocationManager.disableConnectivityChangedReceiver(mContext);
                        } else if (mode == WarpConstants.LocationModes.OFF.ordinal()) {
                            //mode without foreground mode
                            if (LocationChangedReceiver.isAppShutDown || !appStatus.equals("foreground")) { //first condition makes sure the foreground app doesn't start the background reporting as well
                                //in case the app is in background
                                if (lastBacProvider != bMode || lastBacTime != backgroundMinTime || lastBacDistance != backgroundMinDistance) {
                                    // Reached only when the app is shut down or its status is
                                    // anything other than "foreground"; the location manager is
                                    // created first if it does not exist yet.
                                    if (WarplyLocationManager.getLocationManager() == null) {
                                        WarplyLocationManager.instantiateLocationManager();
                                    }
                                    // The minimum time is in seconds and is multiplied by 1000
                                    // before it is passed on; a value of 60 becomes 60000.
                                    WarplyLocationManager.startReportingLocation(mContext, WarpConstants.LocationModes.values()[bMode].getJsonKey(), backgroundMinTime * 1000, backgroundMinDistance);
                                    lastBacProvider = bMode;
                                    lastBacTime = backgroundMinTime;
                                    lastBacDistance = backgroundMinDistance;
                                }
                            } else {
                                //app is in foreground
                                WarplyLocationManager.stopReportingLocation(mContext);
                                // Clearing the stored background provider makes the next
                                // background tick see a change and restart background reporting,
                                // even with unchanged settings.
                                lastBacProvider = 0;
                            }
                        } else if (bMode == WarpConstants.LocationModes.OFF.ordinal()) {
                            //mode without background mode
                            if (!LocationChangedReceiver.isAppShutDown && !appStatus.equals("background")) { //first condition makes sure the background app doesn't start the foreground reporting as well
                                //in case the app is in foreground
                                if (lastForProvider != mode || lastForTime != foregroundMinTime || lastForDistance != foregroundMinDistance) {
                                    // In this foreground-only branch any status other than
                                    // "background" counts as foreground, the opposite default from
                                    // the background-only branch; the time is converted to
                                    // milliseconds in the same way.
                                    WarplyLocationManager.startReportingLocation(mContext, WarpConstants.LocationModes.values()[mode].getJsonKey(), foregroundMinTime * 1000, foregroundMinDistance);
                                    lastForProvider = mode;
                                    lastForTime = foregroundMinTime;
                                    lastForDistance = foregroundMinDistance;
                                }
                            } else {
                                //app is in background
                                WarplyLocationManager.stopReportingLocation(mContext);
                                // Clearing the stored foreground provider forces a restart when
                                // the app comes back to the foreground.
                                lastForProvider = 0;
                            }
                        } else {
                            //all modes enabled.
                            if (!LocationChangedReceiver.isAppShutDown && appStatus.equals("foreground")) {
                                //in case the app is in foreground
                                if (lastForProvider != mode || lastForTime != foregroundMinTime || lastForDistance != foregroundMinDistance) {
                                    // Here only a running app with a status of exactly
                                    // "foreground" gets foreground reporting; clearing
                                    // lastBacProvider makes a later switch to background restart
                                    // background reporting.
                                    WarplyLocationManager.startReportingLocation(mContext, WarpConstants.LocationModes.values()[mode].getJsonKey(), foregroundMinTime * 1000, foregroundMinDistance);
                                    lastForProvider = mode;
                                    lastForTime = foregroundMinTime;
                                    lastForDistance = foregroundMinDistance;
                                    lastBacProvider = 0;
                                }
                            } else {
                                //app is in background
                                if (lastBacProvider != bMode || lastBacTime != backgroundMinTime || lastBacDistance != backgroundMinDistance) {
                                    if (WarplyLocationManager.getLocationManager() == null) {
                                        WarplyLocationManager.instantiateLocationManager();
                                    }
                                    // Switching to background settings likewise clears
                                    // lastForProvider, so a later return to the foreground
                                    // restarts foreground reporting.
                                    WarplyLocationManager.startReportingLocation(mContext, WarpConstants.LocationModes.values()[bMode].getJsonKey(), backgroundMinTime * 1000, backgroundMinDistance);
                                    lastBacProvider = bMode;
                                    lastBacTime = backgroundMinTime;
                                    lastBacDistance = backgroundMinDistance;
                                    lastForProvider = 0;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int warpErrorCode) {
                // On failure nothing changes: the current reporting, interval and geofencing flag
                // stay as they were until the next tick.
                WarpUtils.log("Error with code " + warpErrorCode + " while checking location modes");
            }
        });
    }

    /**
     * Synchronized getter for the geofence list, which is written in the server callbacks and read
     * from onStartCommand and the handler.
     */
    public synchronized List<WarpGeoFence> getGeofences() {
        return geofences;
    }

    public synchronized boolean isGeofencingEnabled() {
        return geofencingEnabled;
    }
}

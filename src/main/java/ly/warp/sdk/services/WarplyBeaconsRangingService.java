/*
 * Ranges every beacon through AltBeacon's BeaconManager from creation to destruction, so starting
 * or binding the service starts ranging. Each ranging pass filters beacons by distance and by a
 * per-beacon resend interval held in mLastSentTimes, then posts each remaining beacon's
 * identifiers and distance to the beacon micro app. Scan period, distance limit and interval all
 * come from WarplyBeaconsApplication.
 */
package ly.warp.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.receivers.WarplyBeaconsApplication;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ranges all beacons while started or bound, and sends each beacon near enough to the server's
 * beacon micro app, at most once per resend interval.
 */
public class WarplyBeaconsRangingService extends Service implements RangeNotifier {

    /**
     * Null identifiers act as wildcards, so the region matches every beacon.
     */
    private static final Region RANGING_REGION = new Region("WarplyRangingRegion", null, null, null);

    private final IBinder mBinder = new BeaconsRangingServiceBinder();
    /**
     * Last send time in milliseconds per beacon, keyed by the text of its identifier list; entries
     * stay for the service's lifetime.
     */
    private final Map<String, Long> mLastSentTimes = new HashMap<>();
    private BeaconManager mBeaconManager;
    /**
     * Guards against adding the notifier and starting ranging twice, and against stopping when
     * ranging was not started.
     */
    private boolean mListening = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        mBeaconManager.setForegroundScanPeriod(WarplyBeaconsApplication.getBeaconScanPeriod());
        mBeaconManager.setBackgroundScanPeriod(WarplyBeaconsApplication.getBeaconScanPeriod());
        startBeaconListener();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stopBeaconListener();
        super.onDestroy();
    }

    public void startBeaconListener() {
        if (!mListening) {
            mBeaconManager.addRangeNotifier(this);
            mBeaconManager.startRangingBeacons(RANGING_REGION);
            mListening = true;
            WarpUtils.log("WarplyBeacons: ranging started");
        }
    }

    public void stopBeaconListener() {
        if (mListening) {
            mBeaconManager.stopRangingBeacons(RANGING_REGION);
            mBeaconManager.removeRangeNotifier(this);
            mListening = false;
            WarpUtils.log("WarplyBeacons: ranging stopped");
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        long now = System.currentTimeMillis();
        for (Beacon beacon : beacons) {
            // A distance equal to the configured limit still passes, since only a greater one is
            // skipped.
            double distance = beacon.getDistance();
            // A negative distance is unknown, so not near
            if (distance < 0 || distance > WarplyBeaconsApplication.getBeaconDistanceToSendWarply()) {
                continue;
            }
            String key = beacon.getIdentifiers().toString();
            Long lastSent = mLastSentTimes.get(key);
            // Example with a 60000 ms interval: a beacon sent at 1000 is skipped at 30000 (29000 <
            // 60000) and sent again at 61000, since a gap equal to the interval passes.
            if (lastSent != null && now - lastSent < WarplyBeaconsApplication.getBeaconTimeIntervalToSendWarply()) {
                continue;
            }
            // The time is stored before posting, so a send that fails still holds the beacon off
            // for the whole interval.
            mLastSentTimes.put(key, now);
            sendBeacon(beacon, distance);
        }
    }

    private void sendBeacon(Beacon beacon, double distance) {
        JSONObject data = new JSONObject();
        try {
            JSONArray identifiers = new JSONArray();
            for (Identifier identifier : beacon.getIdentifiers()) {
                identifiers.put(identifier.toString());
            }
            data.putOpt("identifiers", identifiers);
            data.putOpt("distance", distance);
        } catch (JSONException e) {
            WarpUtils.warn("WarplyBeacons: failed creating the beacon data", e);
        }
        // Posted even when building the data failed, with whatever was added; the callback only
        // logs the outcome.
        Warply.postReceiveMicroappData(WarpConstants.MICROAPP_BEACON, data, new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                WarpUtils.log("WarplyBeacons: beacon sent");
            }

            @Override
            public void onFailure(int errorCode) {
                WarpUtils.log("WarplyBeacons: sending the beacon failed with error " + errorCode);
            }
        });
    }

    /**
     * Lets clients bound in the same process reach this instance, for example to call
     * startBeaconListener or stopBeaconListener.
     */
    public class BeaconsRangingServiceBinder extends Binder {
        public WarplyBeaconsRangingService getService() {
            return WarplyBeaconsRangingService.this;
        }
    }
}

package ly.warp.sdk.receivers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.List;

import ly.warp.sdk.Warply;
import ly.warp.sdk.services.WarplyBeaconsRangingService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Micro App Application class for the Beacons Micro App.
 */
public class WarplyBeaconsApplication extends Application implements BootstrapNotifier {
    public static final String TAG = "WarplyBeacons: ";

    /**
     * Layout strings follow the AltBeacon BeaconParser syntax; each one is added as a separate
     * parser.
     */
    private static final String[] DEFAULT_BEACON_LAYOUTS = {
            "m:2-3=aabb,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25", // Beacon Alt layout,
            "m:0-3=0215,i:4-19,i:20-21,i:22-23,p:24-24", // Beacon iBeacon layout no data fields,
            "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25", // Beacon iBeacon layout with data fields
    };

    public static final long DEFAULT_SCAN_PERIOD = 5000L;

    public static final int DEFAULT_BEACON_DISTANCE_TO_SEND = 20;

    /**
     * 30 * 1000L = 30000 ms, so the same beacon is not resent within 30 seconds by default.
     */
    public static final long DEFAULT_BEACON_TIME_INTERVAL_TO_RESEND = 30 * 1000L;

    private boolean isEnabled = false;

    private BackgroundPowerSaver mBackgroundPowerSaver;
    private RegionBootstrap mBootstrap;
    private Region mRegion;
    private static WarplyBeaconsApplication mInstance = null;
    private WarplyBeaconsRangingService mRangingService;
    private static WarplyPreferences mWarplyPref;

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance and preferences are set before init and enable, because the static getters
        // below read them.
        mInstance = this;
        mWarplyPref = new WarplyPreferences(mInstance);
        Warply.getInitializer(getInstance()).init();
        if (getInstance() != null) {
            getInstance().enable();
        }
        WarpUtils.log("WarplyBeacons: onCreate WarplyBeaconsApplication");
    }

    @Override
    public void didEnterRegion(Region region) {
        // Called when the Bootstrap region comes into range
        if (isEnabled) {
            // Ranging runs only while inside the bootstrap region, so entering starts the service
            // and exiting stops it.
            startBindRangingService();
        }
        WarpUtils.log("WarplyBeacons: didEnterRegion");
    }

    @Override
    public void didExitRegion(Region region) {
        // This is called when the Bootstrap region goes out of range
        if (isEnabled) {
            stopUnBindRangingService();
        }
        WarpUtils.log("WarplyBeacons: didExitRegion");
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        WarpUtils.log("WarplyBeacons: didDetermineStateForRegion");
    }

    /**
     * Initializes the layout of the beacons that need to be parsed, either the default one
     * or a custom layout
     */
    private void initBeaconLayouts(String[] beaconLayouts) {
        if (beaconLayouts != null && beaconLayouts.length > 0) {
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getInstance());
            // Parsers are only changed while no consumer is bound, so monitoring is stopped first,
            // the list is updated, and monitoring is rebuilt.
            if (beaconManager.isAnyConsumerBound()) {
                // The monitoring of beacons is already active, so stop it, set the beacon layouts
                // and start it again.
                if (mBootstrap != null && getInstance() != null) {
                    mBootstrap.disable();
                    if (mRangingService != null) {
                        mRangingService.stopBeaconListener();
                    }
                    // If a consumer is still bound after disabling, the new layouts are skipped
                    // but monitoring restarts anyway.
                    if (!beaconManager.isAnyConsumerBound()) {
                        List<BeaconParser> beaconParsers = beaconManager.getBeaconParsers();
                        for (String layout : beaconLayouts) {
                            beaconParsers.add(new BeaconParser().setBeaconLayout(layout));
                        }
                    }
                    mBootstrap = new RegionBootstrap(getInstance(), mRegion);
                    if (mRangingService != null) {
                        mRangingService.startBeaconListener();
                    }
                }
            } else {
                List<BeaconParser> beaconParsers = beaconManager.getBeaconParsers();
                for (String layout : beaconLayouts) {
                    beaconParsers.add(new BeaconParser().setBeaconLayout(layout));
                }
            }
        }
    }

    /**
     * @return true if bluetooth is available and turned on
     */
    private boolean checkAvailability() {
        try {
            // Any runtime failure from the availability check, for example on devices without
            // Bluetooth LE, counts as unavailable.
            return BeaconManager.getInstanceForApplication(this).checkAvailability();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Starts the ranging service that detects the beacons
     */
    private void startBindRangingService() {
        // Started as well as bound so the service keeps running independently of the binding.
        startService(new Intent(this, WarplyBeaconsRangingService.class));
        bindService(new Intent(this, WarplyBeaconsRangingService.class), mBeaconsRangingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops the ranging service that detects the beacons
     */
    private void stopUnBindRangingService() {
        // Unbinding is only attempted once a connection has delivered the service, avoiding an
        // unbind of a connection that never completed; the service is forgotten once unbound.
        if (mRangingService != null) {
            unbindService(mBeaconsRangingServiceConnection);
            mRangingService = null;
        }
        stopService(new Intent(this, WarplyBeaconsRangingService.class));
    }

    /**
     * The {@link ServiceConnection} that connects to the {@link WarplyBeaconsRangingService}
     */
    private ServiceConnection mBeaconsRangingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cast the IBinder and get the ranging service instance
            WarplyBeaconsRangingService.BeaconsRangingServiceBinder binder = (WarplyBeaconsRangingService.BeaconsRangingServiceBinder) service;
            mRangingService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mRangingService = null;
        }
    };

    @Nullable
    public synchronized static WarplyBeaconsApplication getInstance() {
        return mInstance;
    }

    /**
     * To be executed when we initially set up beacons monitoring
     *
     */
    public void enable() {
        // Runs at most once while enabled; Bluetooth, the micro app flag and an existing instance
        // are all required.
        if (checkAvailability() && !isEnabled && isMicroAppEnabled() && getInstance() != null) {
            // Init the beacon layouts that will be used for the scan of the beacons
            initBeaconLayouts(getBeaconLayouts());

            // A region with all identifiers null matches every beacon, so the bootstrap wakes the
            // app for any beacon seen.
            mRegion = new Region("BootStrapRegion", null, null, null);
            mBootstrap = new RegionBootstrap(getInstance(), mRegion);

            // Init the background scan
            mBackgroundPowerSaver = new BackgroundPowerSaver(getInstance());
            // Toggling from false here always yields true, since the guard above requires
            // isEnabled to be false.
            isEnabled = !isEnabled;
            WarpUtils.log("WarplyBeacons: setting up beacons monitoring");
        }
    }

    /**
     * To be run when we want to disable beacons monitoring
     */
    public void disable() {
        if (isEnabled) {
            if (mBootstrap != null) {
                mBootstrap.disable();
            }
            stopUnBindRangingService();
            // Likewise always sets false, as this branch runs only while enabled.
            isEnabled = !isEnabled;
        }
    }

    /**
     * Add new beacon layouts that can be parsed by the monitoring
     *
     * @param beaconLayouts the beacon layouts you want to be parsed
     */
    public void addBeaconLayouts(String[] beaconLayouts) {
        // Layouts passed while disabled are ignored, not queued for a later enable.
        if (isEnabled) {
            initBeaconLayouts(beaconLayouts);
        }
    }

    /**
     * @return the status of the micro app
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * @return true if beacons micro app is enabled
     */
    public static boolean isMicroAppEnabled() {
        return Warply.isInitialized()
                && WarplyServerPreferencesManager.isMicroAppActive(WarpConstants.MicroApp.BEACONS);
    }

    /**
     * @return a custom set of layouts of the beacons that we want to scan, to be stored as a server property
     * or the default ones if not set in the server property
     */
    public static String[] getBeaconLayouts() {
        // Before onCreate has run there are no preferences, so the static getters fall back to
        // their defaults.
        if (mWarplyPref == null) {
            return DEFAULT_BEACON_LAYOUTS;
        }
        return mWarplyPref.getStringArray("BEACON_LAYOUTS"
                , DEFAULT_BEACON_LAYOUTS);
    }

    /**
     * @return the distance in meters needed for the beacon to be detected nearby or the default if not set in the server property
     */
    public static int getBeaconDistanceToSendWarply() {
        if (mWarplyPref == null) {
            return DEFAULT_BEACON_DISTANCE_TO_SEND;
        }
        return mWarplyPref.getInt("BEACON_MAX_DISTANCE"
                , DEFAULT_BEACON_DISTANCE_TO_SEND);
    }

    /**
     * @return minimal time interval between warping the same beacon again, in milliseconds. This is for the saving
     * mechanism of preventing too often warping the same beacon
     */
    public static long getBeaconTimeIntervalToSendWarply() {
        if (mWarplyPref == null) {
            return DEFAULT_BEACON_TIME_INTERVAL_TO_RESEND;
        }
        return mWarplyPref.getLong("BEACON_TIME_INTERVAL_TO_RESEND"
                , DEFAULT_BEACON_TIME_INTERVAL_TO_RESEND);
    }

    /**
     * @return time interval spent each ranging cycle scanning for beacons, in milliseconds.
     */
    public static long getBeaconScanPeriod() {
        if (mWarplyPref == null) {
            return DEFAULT_SCAN_PERIOD;
        }
        return mWarplyPref.getLong("BEACON_TIME_INTERVAL"
                , DEFAULT_SCAN_PERIOD);
    }

}

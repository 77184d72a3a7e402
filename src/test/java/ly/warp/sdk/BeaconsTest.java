/*
 * Checks beacon monitoring once the server turns the BEACONS micro app on. On a device with
 * Bluetooth LE present and enabled, the test builds the beacons Application by hand and checks its
 * parser layout and distance setting. Entering a region starts and binds the ranging service. Two
 * range callbacks, each with one near and one far beacon, must lead to a single report of the near
 * beacon at the stub. Leaving the region twice stops the service and unbinds it once.
 */
package ly.warp.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.DistanceCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import ly.warp.sdk.receivers.WarplyBeaconsApplication;
import ly.warp.sdk.services.WarplyBeaconsRangingService;
import ly.warp.sdk.utils.constants.WarpConstants.MicroApp;
import ly.warp.sdk.utils.managers.WarplyServerPreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Beacon monitoring when the server turns the BEACONS micro app on; near beacons reported.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest extends StubServerTest {

    /**
     * A beacon with fixed first and second ids, the given minor as third id, fixed tx power and
     * the given signal; its distance comes from the calculator the test sets later.
     */
    private static Beacon beacon(String minor, int rssi) {
        return new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3(minor)
                .setTxPower(-59).setRssi(rssi).build();
    }

    @Test
    public void nearBeaconsReachTheServerOncePerInterval() throws Exception {
        // a device with Bluetooth LE on
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestUtils.initAndWait(mApp);
        // The flag is read from what the initialization saved from the server's application_data,
        // so the test waits for that to be kept.
        TestUtils.waitUntil("the BEACONS micro app on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WarplyServerPreferencesManager.isMicroAppActive(MicroApp.BEACONS);
            }
        });

        // the app's Application, created by the system
        WarplyBeaconsApplication beaconsApp = new WarplyBeaconsApplication();
        // An Application made with new has no base context. attachBaseContext is protected, so it
        // is called through reflection, as the system would call it before onCreate.
        Method attachBaseContext = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attachBaseContext.setAccessible(true);
        attachBaseContext.invoke(beaconsApp, mApp);
        beaconsApp.onCreate();
        assertTrue(beaconsApp.isEnabled());
        boolean stubLayout = false;
        // True when any registered parser has the stub's layout.
        for (BeaconParser parser : BeaconManager.getInstanceForApplication(mApp).getBeaconParsers()) {
            stubLayout |= "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25".equals(parser.getLayout());
        }
        assertTrue(stubLayout);
        assertEquals(10, WarplyBeaconsApplication.getBeaconDistanceToSendWarply());

        // entering the region starts and binds the ranging service
        WarplyBeaconsRangingService service = Robolectric.buildService(WarplyBeaconsRangingService.class).create().get();
        // A bind to the service's component name now gets this instance's binder, so the service
        // built here is the one that gets bound.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, WarplyBeaconsRangingService.class), service.onBind(null));
        Region region = new Region("BootStrapRegion", null, null, null);
        // Cleared so that the next started service is the one started by didEnterRegion.
        shadowOf(mApp).clearStartedServices();
        beaconsApp.didEnterRegion(region);
        // Runs the work posted to the main looper by entering the region.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(WarplyBeaconsRangingService.class.getName(), started.getComponent().getClassName());
        assertTrue(BeaconManager.getInstanceForApplication(mApp).getRangedRegions().size() > 0);

        // the library's range callback: distance from the signal, one beacon near, one far
        Beacon.setDistanceCalculator(new DistanceCalculator() {
            @Override
            public double calculateDistance(int txPower, double rssi) {
                // Distance is a tenth of the signal's magnitude. Beacon 7 at -30 gives 3.0, under
                // the threshold of 10 checked above; beacon 8 at -150 gives 15.0, over it.
                return -rssi / 10;
            }
        });
        service.didRangeBeaconsInRegion(Arrays.asList(beacon("7", -30), beacon("8", -150)), region);
        // A second range right after the first must not send the near beacon again within the
        // interval.
        service.didRangeBeaconsInRegion(Arrays.asList(beacon("7", -30), beacon("8", -150)), region);
        TestUtils.waitUntil("the near beacon at the stub", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mStub.lines("post beacon").isEmpty();
            }
        });
        // The sleep and the idle give any second post time to reach the stub before the count is
        // checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mStub.lines("post beacon").size());
        // The third identifier is the minor, so the one report is beacon 7.
        assertEquals("7", StubServer.json(mStub.lines("post beacon").get(0)).getJSONArray("identifiers").getString(2));

        // leaving the region stops it; leaving again unbinds nothing more
        beaconsApp.didExitRegion(region);
        assertEquals(WarplyBeaconsRangingService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        beaconsApp.didExitRegion(region);
        // Only one unbind is recorded after two exits.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
    }
}

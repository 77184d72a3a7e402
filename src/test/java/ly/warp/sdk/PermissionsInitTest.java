/*
 * Checks initWithPermissions against the stub server: permissions that are missing are asked for
 * through DexterActivity, and the answer decides whether onWarplyReady or
 * onWarplyPermissionsDenied fires. When every permission is already granted, init runs at once
 * with no activity started. setUp gives each test a fresh activity and ReadyCallback.
 * answerPermissionRequest polls for the started intent, builds DexterActivity from it, checks the
 * requested permissions in order, and answers all of them with one result.
 */
package ly.warp.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import ly.warp.sdk.dexter.DexterActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Initialising after asking for the location and phone permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsInitTest extends StubServerTest {

    /**
     * assertArrayEquals is order-sensitive, so the SDK must request the permissions in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    private Activity mActivity;
    private TestUtils.ReadyCallback mCallback;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mCallback = new TestUtils.ReadyCallback();
    }

    /**
     * Waits for the permission activity, lets it ask, and answers with the given result.
     */
    private void answerPermissionRequest(String[] expected, int result) throws Exception {
        final ShadowActivity shadowActivity = shadowOf(mActivity);
        // A one-slot array lets the anonymous Callable hand back the intent it found.
        final Intent[] started = new Intent[1];
        TestUtils.waitUntil("the permission activity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowActivity.getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(DexterActivity.class.getName(), started[0].getComponent().getClassName());
        DexterActivity dexterActivity = Robolectric.buildActivity(DexterActivity.class, started[0]).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexterActivity).getLastRequestedPermission();
        assertArrayEquals(expected, request.requestedPermissions);

        // Every permission gets the same result; for example, denying three permissions passes
        // {DENIED, DENIED, DENIED}.
        int[] results = new int[expected.length];
        java.util.Arrays.fill(results, result);
        // Granting in the shadow before the callback means any later permission check by the SDK
        // sees them as granted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(mApp).grantPermissions(expected);
        }
        dexterActivity.onRequestPermissionsResult(request.requestCode, expected, results);
        // The permission activity must finish after answering.
        assertTrue(dexterActivity.isFinishing());
    }

    @Test
    public void grantingTheAskedPermissionsInitialises() throws Exception {
        // granted permissions are not asked again
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Warply.getInitializer(mActivity, mCallback).initWithPermissions(mActivity);
        answerPermissionRequest(new String[]{PERMISSIONS[0], PERMISSIONS[1]}, PackageManager.PERMISSION_GRANTED);

        TestUtils.waitUntil("onWarplyReady", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mCallback.ready;
            }
        });
        assertFalse(mCallback.permissionsDenied);
    }

    @Test
    public void denyingAPermissionIsReported() throws Exception {
        Warply.getInitializer(mActivity, mCallback).initWithPermissions(mActivity);
        answerPermissionRequest(PERMISSIONS, PackageManager.PERMISSION_DENIED);

        TestUtils.waitUntil("onWarplyPermissionsDenied", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mCallback.permissionsDenied;
            }
        });
        // A denial must not also report readiness.
        assertFalse(mCallback.ready);
    }

    @Test
    public void withAllGrantedInitRunsAtOnce() throws Exception {
        shadowOf(mApp).grantPermissions(PERMISSIONS);
        Warply.getInitializer(mActivity, mCallback).initWithPermissions(mActivity);

        // Asserted right after the call, before any looper idling, so the flag is set while
        // initWithPermissions is still running.
        assertTrue(Warply.isInitialized());
        TestUtils.waitUntil("onWarplyReady", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mCallback.ready;
            }
        });
        // A null here means no permission activity was started.
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
    }
}

/*
 * Tests the Dexter permission flow: rationale, dismissal and a second request while one is
 * pending. A check() starts a DexterActivity from the test activity. openPermissionActivity builds
 * that activity from the started intent and idles the main looper so its queued work runs. The
 * shared mListener stores the report and the rationale list in fields and goes on through the
 * token. Each test answers the request by calling onRequestPermissionsResult with the request code
 * Robolectric recorded.
 */
package ly.warp.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ly.warp.sdk.dexter.Dexter;
import ly.warp.sdk.dexter.DexterActivity;
import ly.warp.sdk.dexter.MultiplePermissionsReport;
import ly.warp.sdk.dexter.PermissionToken;
import ly.warp.sdk.dexter.listener.DexterError;
import ly.warp.sdk.dexter.listener.PermissionRequest;
import ly.warp.sdk.dexter.listener.PermissionRequestErrorListener;
import ly.warp.sdk.dexter.listener.multi.MultiplePermissionsListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of a permission request: rationale, dismissal, one request at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class DexterTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    private Activity mActivity;
    private MultiplePermissionsReport mReport;
    private List<PermissionRequest> mRationale;
    private DexterError mError;

    /**
     * Shared by both tests; its fields start null each time because JUnit makes a new instance per
     * test method.
     */
    private final MultiplePermissionsListener mListener = new MultiplePermissionsListener() {
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            mReport = report;
        }

        @Override
        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
            mRationale = permissions;
            // Continuing through the token lets the flow go on to ask for the permission after the
            // rationale.
            token.continuePermissionRequest();
        }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private DexterActivity openPermissionActivity() {
        // getNextStartedActivity takes the intent that check() started, so this must run after
        // check(), and only once per request.
        DexterActivity activity = Robolectric.buildActivity(DexterActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        // Runs the work the activity queued on the main thread so that the request is made before
        // the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void rationaleGoesOnThroughTheTokenAndADismissedDialogDenies() {
        // With the rationale flag set for LOCATION, the listener's rationale callback runs before
        // the request.
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        Dexter.withContext(mActivity).withPermissions(LOCATION).withListener(mListener).check();
        DexterActivity permissionActivity = openPermissionActivity();

        assertEquals(LOCATION, mRationale.get(0).getName());
        // Answering with the same request code lets the activity match the result to the pending
        // request.
        int requestCode = shadowOf(permissionActivity).getLastRequestedPermission().requestCode;
        // the user dismisses the dialog: an answer with no permissions
        permissionActivity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // With empty result arrays, LOCATION counts as denied rather than going unreported.
        assertFalse(mReport.areAllPermissionsGranted());
        assertEquals(LOCATION, mReport.getDeniedPermissionResponses().get(0).getPermissionName());
    }

    @Test
    public void aSecondRequestWhileOneWaitsIsAnError() {
        // No DexterActivity is opened yet, so this request stays pending while the second check()
        // runs.
        Dexter.withContext(mActivity).withPermissions(LOCATION).withListener(mListener).check();
        Dexter.withContext(mActivity).withPermissions(LOCATION).withListener(mListener)
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        mError = error;
                    }
                }).check();
        // The error is read only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DexterError.REQUEST_ONGOING, mError);

        // The first request is still alive after the error: answering it yields a report.
        DexterActivity permissionActivity = openPermissionActivity();
        permissionActivity.onRequestPermissionsResult(shadowOf(permissionActivity).getLastRequestedPermission().requestCode,
                new String[]{LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mReport);
    }
}

/*
 * Runs one permission request at a time across the process. check records each permission not yet
 * granted as pending and, if any remain, starts DexterActivity. The static hooks onActivityReady
 * and onPermissionsRequested find the running request through ongoingRequest. The listener may be
 * asked to show a rationale first, and it resumes through the token. The answers become a report
 * of denied permissions, and finish clears ongoingRequest, closes the activity and delivers the
 * report on the listener's thread.
 */
package ly.warp.sdk.dexter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.warp.sdk.dexter.listener.DexterError;
import ly.warp.sdk.dexter.listener.PermissionDeniedResponse;
import ly.warp.sdk.dexter.listener.PermissionRequest;
import ly.warp.sdk.dexter.listener.PermissionRequestErrorListener;
import ly.warp.sdk.dexter.listener.multi.MultiplePermissionsListener;

/**
 * Asks for several permissions at once: those already granted are not asked again, the others
 * are asked through {@link DexterActivity}. One request runs at a time.
 */
public final class Dexter implements DexterBuilder {

  private static final int PERMISSIONS_REQUEST_CODE = 42;

  /**
   * Shared with the static hooks. It is set under the class lock in check and cleared in finish.
   */
  private static volatile Dexter ongoingRequest;

  private final Context context;
  private final AndroidPermissionService permissionService = new AndroidPermissionService();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private List<String> permissions = new ArrayList<>();
  private MultiplePermissionsListener listener;
  private PermissionRequestErrorListener errorListener;
  private boolean onSameThread;
  private Handler listenerHandler;
  private Activity activity;
  /**
   * Filled by check with the permissions not yet granted, and only these are asked for.
   */
  private final List<String> pendingPermissions = new ArrayList<>();
  /**
   * Holds only denials.
   */
  private final MultiplePermissionsReport report = new MultiplePermissionsReport();

  private Dexter(Context context) {
    this.context = context;
  }

  public static Dexter withContext(Context context) {
    return new Dexter(context);
  }

  public Dexter withPermissions(String... permissions) {
    // Replaces any earlier list.
    this.permissions = Arrays.asList(permissions);
    return this;
  }

  public Dexter withListener(MultiplePermissionsListener listener) {
    this.listener = listener;
    return this;
  }

  public Dexter withErrorListener(PermissionRequestErrorListener errorListener) {
    this.errorListener = errorListener;
    return this;
  }

  /**
   * The listeners are called on the thread that calls {@link #check()}, which needs a Looper,
   * instead of the main thread.
   */
  public Dexter onSameThread() {
    onSameThread = true;
    return this;
  }

  @Override
  public void check() {
    // Without a Looper on the calling thread, the main thread is used even with onSameThread.
    Looper looper = onSameThread && Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    // Built before the ongoing check, so onError can post to it.
    listenerHandler = new Handler(looper);
    synchronized (Dexter.class) {
      // A second request while one runs gets REQUEST_ONGOING, and the first goes on untouched.
      if (ongoingRequest != null) {
        onError(DexterError.REQUEST_ONGOING);
        return;
      }
      ongoingRequest = this;
    }
    for (String permission : permissions) {
      // Example: with A granted and B not, pending is [B]. With both granted, the request finishes
      // at once with an empty report.
      if (permissionService.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        pendingPermissions.add(permission);
      }
    }
    if (pendingPermissions.isEmpty()) {
      finish();
      return;
    }
    Intent intent = new Intent(context, DexterActivity.class);
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  /**
   * The activity is on screen: shows the rationale through the listener where the system asks
   * for one, else asks for the pending permissions.
   */
  static void onActivityReady(Activity activity) {
    final Dexter request = ongoingRequest;
    // With no running request the activity has nothing to ask, so it closes.
    if (request == null) {
      activity.finish();
      return;
    }
    request.activity = activity;
    final List<PermissionRequest> rationale = new ArrayList<>();
    for (String permission : request.pendingPermissions) {
      if (request.permissionService.shouldShowRequestPermissionRationale(activity, permission)) {
        rationale.add(new PermissionRequest(permission));
      }
    }
    if (rationale.isEmpty()) {
      request.requestPendingPermissions();
      return;
    }
    request.listenerHandler.post(new Runnable() {
      @Override
      public void run() {
        request.listener.onPermissionRationaleShouldBeShown(rationale, new PermissionToken() {
          @Override
          public void continuePermissionRequest() {
            // The listener may continue on its own thread, but the request itself goes back to the
            // main thread, where the activity runs.
            request.mainHandler.post(new Runnable() {
              @Override
              public void run() {
                request.requestPendingPermissions();
              }
            });
          }
        });
      }
    });
  }

  /**
   * The user answered: the denied permissions go into the report and the listener hears it.
   */
  static void onPermissionsRequested(String[] permissions, int[] grantResults) {
    Dexter request = ongoingRequest;
    if (request == null) {
      return;
    }
    List<String> granted = new ArrayList<>();
    // Example: permissions [A, B] with the results [granted, denied] put only B in the report.
    for (int i = 0; i < permissions.length; i++) {
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        granted.add(permissions[i]);
      }
    }
    // A request the user dismissed answers with no permissions: all pending ones count as denied
    for (String permission : request.pendingPermissions) {
      if (!granted.contains(permission)) {
        request.report.addDeniedPermissionResponse(new PermissionDeniedResponse(permission));
      }
    }
    request.finish();
  }

  private void requestPendingPermissions() {
    permissionService.requestPermissions(activity,
        pendingPermissions.toArray(new String[pendingPermissions.size()]), PERMISSIONS_REQUEST_CODE);
  }

  private void finish() {
    // Cleared first, so a check started from the listener is not refused.
    ongoingRequest = null;
    if (activity != null) {
      activity.finish();
    }
    listenerHandler.post(new Runnable() {
      @Override
      public void run() {
        if (listener != null) {
          listener.onPermissionsChecked(report);
        }
      }
    });
  }

  private void onError(final DexterError error) {
    // ongoingRequest is left alone, since the refused request never became it.
    listenerHandler.post(new Runnable() {
      @Override
      public void run() {
        if (errorListener != null) {
          errorListener.onError(error);
        }
      }
    });
  }
}

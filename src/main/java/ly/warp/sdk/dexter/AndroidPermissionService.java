/*
 * Wraps the support-library permission calls in instance methods so callers can check, request and
 * ask about a rationale through one object. The two calls that take an activity accept null, doing
 * nothing or answering false.
 */
package ly.warp.sdk.dexter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

class AndroidPermissionService {

  int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
    return ContextCompat.checkSelfPermission(context, permission);
  }

  void requestPermissions(@Nullable Activity activity, @NonNull String[] permissions, int requestCode) {
    // With no activity the request is dropped silently, so no permission result comes back from
    // this call.
    if (activity == null) {
      return;
    }
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }

  boolean shouldShowRequestPermissionRationale(@Nullable Activity activity, @NonNull String permission) {
    if (activity == null) {
      return false;
    }
    return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
  }
}

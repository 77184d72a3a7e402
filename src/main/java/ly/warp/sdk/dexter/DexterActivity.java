package ly.warp.sdk.dexter;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity without a view that asks the system for the pending permissions and hands the
 * user's answer back to the request.
 */
public class DexterActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets the pending request use this activity to ask the system for its permissions.
    Dexter.onActivityReady(this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The arrays are parallel: grantResults[i] answers permissions[i].
    Dexter.onPermissionsRequested(permissions, grantResults);
  }
}

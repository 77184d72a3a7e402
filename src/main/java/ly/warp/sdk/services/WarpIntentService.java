/*
 * Concrete push service that shows every delegated push as a default notification opening the
 * app's launcher activity.
 */
package ly.warp.sdk.services;

import android.content.Context;
import android.os.Bundle;

public class WarpIntentService extends WarpBaseIntentService {

    public WarpIntentService() {
        super();
    }

    @Override
    public void onPushReceived(Context context, int action, Bundle extras) {
       showDefaultNotification(context, extras);
    }

}

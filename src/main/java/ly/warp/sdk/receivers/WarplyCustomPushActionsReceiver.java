package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class WarplyCustomPushActionsReceiver extends BroadcastReceiver {

    protected List<NotificationCompat.Action> mActions;

    protected void addAction(NotificationCompat.Action action) {
        // mActions is never assigned here, so a subclass must set the list before adding actions.
        mActions.add(action);
    }

    /**
     * To be overridden
     *
     * @param warplyActionsIds all the actions incoming from the warply push service
     * @return a list of actions that will be incorporated in the notifications shown to the user
     */
    public List<NotificationCompat.Action> getActions(List<String> warplyActionsIds) {
        // The ids are ignored by default; overriders choose which actions to expose.
        return mActions;
    }

    /**
     * To be overridden
     *
     * @return a list of actions that will be incorporated in the notifications shown to the user
     */
    public List<NotificationCompat.Action> getActions() {
        return mActions;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}

/*
 * Handles the reply to a post of stored requests. On success it deletes the database rows whose
 * ids were given, releases the post lock and tries to wake the sending task. On failure it only
 * logs and releases the lock, so the rows stay stored.
 */
package ly.warp.sdk.io.callbacks;

import android.content.Context;

import java.util.ArrayList;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.WarpUtils;

import org.json.JSONObject;

public class PostHook implements CallbackReceiver<JSONObject> {

  private final Context mContext;
  private final ArrayList<Long> mIds;

  public PostHook(Context context, ArrayList<Long> ids) {
    mContext = context;
    mIds = ids;
  }

  @Override
  public void onSuccess(JSONObject response) {
    WarpUtils.log("************* WARPLY Database ********************");
    WarpUtils.log("[WARP Trace] Successful Post, emptying database");
    WarpUtils.log("**************************************************");
    // Only the ids handed in at construction are deleted, so rows queued after this post was built
    // remain for the next send.
    WarplyDBHelper.getInstance(mContext).deleteRequests(mIds.toArray(new Long[mIds.size()]));
    Warply.releasePostLock();
    Warply.tryWakingSendingTask();
  }

  @Override
  public void onFailure(int errorCode) {
    WarpUtils.log("************* WARPLY Database ********************");
    WarpUtils.log("[WARP Trace] Post to context failed with error: " + errorCode);
    WarpUtils.log("**************************************************");
    Warply.releasePostLock();
  }
}

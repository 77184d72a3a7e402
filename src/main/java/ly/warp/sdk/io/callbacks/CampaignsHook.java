/*
 * Adapts a raw JSON callback into a CampaignList callback. Success wraps the response together
 * with the request signature given at construction, failure passes the code through, and a null
 * listener turns both into no-ops.
 */
package ly.warp.sdk.io.callbacks;

import ly.warp.sdk.io.models.CampaignList;

import org.json.JSONObject;

public class CampaignsHook implements CallbackReceiver<JSONObject> {

  private final CallbackReceiver<CampaignList> mListener;
  private final String mCampaignsRequestSignature;

  public CampaignsHook(CallbackReceiver<CampaignList> listener, String signature) {
    mListener = listener;
    mCampaignsRequestSignature = signature;
  }

  @Override
  public void onSuccess(JSONObject response) {
    if (mListener != null) {
      mListener.onSuccess(new CampaignList(response, mCampaignsRequestSignature));
    }
  }

  @Override
  public void onFailure(int errorCode) {
    if (mListener != null) {
      mListener.onFailure(errorCode);
    }
  }
}

package ly.warp.sdk.io.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Campaigns come from context.MAPP_OFFER in the response; the request signature is kept so
 * filtered copies stay tied to the same request.
 */
public class CampaignList extends ArrayList<Campaign> {

	private static final long serialVersionUID = -188843583823948267L;

	private static final String JSON_KEY_CONTEXT = "context";
	private static final String JSON_KEY_MAPP_OFFERS = "MAPP_OFFER";

	private String mRequestSignature = "";

	public CampaignList(JSONObject jObj, String requestSignature) {
		this(requestSignature);

		// A missing context object or offer array leaves the list empty rather than failing.
		JSONObject context = jObj.optJSONObject(JSON_KEY_CONTEXT);

		if (context == null)
			return;

		JSONArray data = context.optJSONArray(JSON_KEY_MAPP_OFFERS);

		if (data == null)
			return;

		for (int i = 0, size = data.length(); i < size; i++) {
			// optJSONObject returns null for a non-object entry, which would fail inside the
			// Campaign constructor.
			add(new Campaign(data.optJSONObject(i)));
		}
	}

	private CampaignList(String requestSignature) {
		super();
		mRequestSignature = requestSignature;
	}

	/**
	 * Filters this CampaignList instance, creating a new one,
	 * containing only Campaigns that match the filter provided.
	 *
	 * @param categoryFilter
	 *           Category name to filter the CampaignList with.
	 * @return Returns a filtered instance of this CampaignList
	 */
	public CampaignList filterCampaignsInCategories(String... categoryFilter) {
		CampaignList campaignList = new CampaignList(mRequestSignature);
		for (Campaign campaign : this) {
			for (String category : categoryFilter) {
				// A campaign is added at most once even when it matches several filters, because
				// of the break.
				if (campaign.belongsInCategory(category)) {
					campaignList.add(campaign);
					break;
				}
			}
		}
		return campaignList;
	}

	/**
	 * Filters this CampaignList instance, creating a new one,
	 * that does NOT contain Campaigns that match the filter provided.
	 *
	 * @param categoryFilter
	 *           Category name to filter the CampaignList with.
	 * @return Returns a filtered instance of this CampaignList
	 */
	public CampaignList filterCampaignsOutCategories(String... categoryFilter) {
		CampaignList campaignList = new CampaignList(mRequestSignature);
		for (Campaign campaign : this) {
			boolean filterOut = false;

			for (String category : categoryFilter) {
				if (campaign.belongsInCategory(category)) {
					filterOut = true;
					break;
				}
			}
			if (!filterOut)
				campaignList.add(campaign);
		}
		return campaignList;
	}

	public int getUnreadCampaignsCount() {
		int count = 0;
		for (int i = 0; i < this.size(); i++) {
			// Only campaigns whose opened value is exactly 0 count as unread; any other value
			// counts as read.
			if (this.get(i).getOpened() == 0)
				count++;
		}
		return count;
	}

	/**
	 * Checks whether this list contains a Campaign with the given uuid
	 *
	 * @param uuid
	 *           Session uuid to look for.
	 * @return A boolean indicating the presence of the uuid within this
	 *         CampaignList
	 */
	public boolean containsUuid(String uuid) {
		// Null or empty uuids never match, even against campaigns whose session uuid is empty.
		if (!TextUtils.isEmpty(uuid)) {
			for (int i = 0; i < this.size(); i++) {
				String item_uuid = this.get(i).getSessionUUID();
				if (uuid.equals(item_uuid))
					return true;
			}
		}
		return false;
	}

	@NonNull
	public String getRequestSignature() {
		return mRequestSignature;
	}
}

package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarplyInboxRequest {

	private final String KEY_ACTION = "action";
	private final String KEY_FILTER = "filter";
	private final String KEY_FILTER_VALUE = "value";

	private final String ACTION_GET_INBOX = "get_inbox";

	private static final String FILTER_MESSAGE = "message";
	private static final String FILTER_UUID = "session_uuid";
	private static final String FILTER_OFFER_MESSAGE = "offer_message";
	private static final String FILTER_OFFER_CATEGORY = "offer_category";
	private static final String FILTER_CAMPAIGN_TYPE = "campaign_type";
	private static final String FILTER_SORTING = "sorting";
	private static final String FILTER_DISPLAY_TYPE = "display_type";
    private static final String FILTER_EXTRA_FIELDS = "extra_fields";
	private static final String FILTER_EXPIRED = "expired";

	private HashMap<String, String> mFilters;

	private long mCacheUpdateInterval = 0;

	public enum DisplayType {
		LIST("list"), FEED("feed"), TILE("tile"), FULL_PAGE("full_page"), HALF_PAGE("half_page");

		private String value;

		DisplayType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public WarplyInboxRequest() {
		mFilters = new HashMap<>();
	}

	public WarplyInboxRequest(WarplyInboxRequest warplyInboxRequest) {
		if (warplyInboxRequest != null) {
			// The filters are copied, so filters added to either request stay its own. A null
			// argument leaves mFilters null, and the add methods and hashCode would then throw.
			mFilters = new HashMap<>(warplyInboxRequest.mFilters);
			mCacheUpdateInterval = warplyInboxRequest.mCacheUpdateInterval;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof WarplyInboxRequest))
			return false;

		WarplyInboxRequest r = (WarplyInboxRequest) o;

		// Equality looks only at the filters; two requests that differ only in cache interval are
		// equal.
		return (r == this || mFilters == r.mFilters || (mFilters != null && mFilters
				.equals(r.mFilters)));
	}

	@Override
	public int hashCode() {
		return mFilters.hashCode();
	}

	public WarplyInboxRequest addMessageFilter(String filterValue) {
		mFilters.put(FILTER_MESSAGE, filterValue);
		return this;
	}

	public WarplyInboxRequest addUuidFilter(String filterValue) {
		mFilters.put(FILTER_UUID, filterValue);
		return this;
	}

	public WarplyInboxRequest addOfferMessageFilter(String filterValue) {
		mFilters.put(FILTER_OFFER_MESSAGE, filterValue);
		return this;
	}

	public WarplyInboxRequest addOfferCategoryFilter(String filterValue) {
		mFilters.put(FILTER_OFFER_CATEGORY, filterValue);
		return this;
	}

	public WarplyInboxRequest addCampaignTypeFilter(String filterValue) {
		mFilters.put(FILTER_CAMPAIGN_TYPE, filterValue);
		return this;
	}

	public WarplyInboxRequest addSortingFilter(String filterValue) {
		mFilters.put(FILTER_SORTING, filterValue);
		return this;
	}

	public WarplyInboxRequest addDisplayTypeFilter(DisplayType displayType) {
		mFilters.put(FILTER_DISPLAY_TYPE, displayType.getValue());
		return this;
	}

	public WarplyInboxRequest addExtraFieldFilter(String filterValue) {
		mFilters.put(FILTER_EXTRA_FIELDS, filterValue);
		return this;
	}

	public WarplyInboxRequest addExpireTypeFilter(String filterValue) {
		mFilters.put(FILTER_EXPIRED, filterValue);
		return this;
	}

	public WarplyInboxRequest addCustomFilter(String filterName, String filterValue) {
		mFilters.put(filterName, filterValue);
		return this;
	}

	/**
	 * Get the cache update interval for this request
	 * @return The cache update interval in milliseconds, or 0 if disabled.
	 */
	public long getCacheUpdateInterval() {
		return mCacheUpdateInterval;
	}

	/**
	 * Set the cache update interval for this request. Any interval greater than 0
	 * enables the local inbox cache for this request; negative values are clamped to 0,
	 * which disables it.
	 *
	 * @param cacheUpdateInterval
	 *            The cache update interval in milliseconds
	 */
	public WarplyInboxRequest setCacheUpdateInterval(long cacheUpdateInterval) {
		mCacheUpdateInterval = cacheUpdateInterval;
		if  (mCacheUpdateInterval < 0) {
			mCacheUpdateInterval = 0;
		}
		return this;
	}

	/**
	 * Check if this Request should use the local inbox cache.
	 * @return boolean indicating the usage of the local inbox cache
	 */
	public boolean isUseCache() {
		return mCacheUpdateInterval > 0;
	}

	/**
	 * Tells the Warply SDK to use the local inbox cache for this request.
	 * When enabled without an interval set, 600000 ms is used.
     *
	 * @param useCache
	 *            Boolean to set the usage of cache for this request
	 */
	public WarplyInboxRequest setUseCache(boolean useCache) {
		if (useCache) {
			// An existing positive interval is kept; only a zero interval is replaced by the
			// 600000 ms (10 minute) default.
			mCacheUpdateInterval = mCacheUpdateInterval <= 0 ?
					WarpConstants.INBOX_UPDATE_INTERVAL :
					mCacheUpdateInterval;
		}
		else {
			mCacheUpdateInterval = 0;
		}
		return this;
	}

	public JSONObject toJson() {
		JSONObject jObj = new JSONObject();

		try {
			jObj.putOpt(KEY_ACTION, ACTION_GET_INBOX);

			if (mFilters != null && mFilters.size() > 0) {
				JSONArray filterJsons = new JSONArray();
				for (Map.Entry<String, String> e : mFilters.entrySet()) {
					// The expired filter, when "true" or "false", is sent as the top-level boolean
					// "expired" instead of as an entry in the filter array. A null value throws a
					// NullPointerException here, which is not caught.
					if (e.getKey().equals(FILTER_EXPIRED) && (e.getValue().equals("true") || e.getValue().equals("false"))) {
						jObj.put(FILTER_EXPIRED, Boolean.valueOf(e.getValue()));
					} else {
						JSONObject f = new JSONObject();
						f.put(KEY_FILTER, e.getKey());
						f.put(KEY_FILTER_VALUE, e.getValue());
						filterJsons.put(f);
					}
				}
				jObj.put(KEY_FILTER, filterJsons);
			}

		} catch (JSONException jException) {
			if (WarpConstants.DEBUG)
                jException.printStackTrace();
		}

		return jObj;
	}

	/**
	 * The signature is the Base64 SHA-256 of either "default_inbox_request" or the decimal
	 * filter-map hash code, so two different filter maps with colliding hash codes get the same
	 * signature.
	 */
	public String getSignature() {
		String signatureString = "default_inbox_request";

		if (mFilters != null && mFilters.size() > 0)
			signatureString = String.valueOf(mFilters.hashCode());

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
			byte[] sign = digest.digest(signatureString.getBytes("UTF-8"));
			signatureString = Base64.encodeToString(sign, Base64.NO_WRAP);
		} catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		return signatureString;
	}
}

/*
 * Holds one campaign offer, built from a server JSON object or from an Android Parcel, and turned
 * back into JSON or a Parcel. The JSON constructor reads each field with the lenient opt getters,
 * then rewrites the no-date standard offer category. The Parcel constructor and writeToParcel must
 * keep the same field order. toString and toHumanReadableString both go through toJSONObject.
 */
package ly.warp.sdk.io.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign implements Parcelable, Serializable {

	/**
	 * Pins the Java serialization version; changing it makes previously serialized campaigns fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -4754964462459705285L;

	private static final String ACTION = "action";
	private static final String DELIVERED = "delivered";
	private static final String EXPIRES = "expires";
	private static final String MESSAGE = "message";
	private static final String OFFER_CATEGORY = "offer_category";
	private static final String OFFER_MESSAGE = "offer_message";
	private static final String SESSION_UUID = "session_uuid";
	private static final String STARTS = "starts";
	private static final String SUBTITLE = "subtitle";
	private static final String TITLE = "title";
	private static final String SORTING = "sorting";
	private static final String OPENED = "opened";
    private static final String IS_NEW = "is_new";
	private static final String LOGO_URL = "logo_url";
    private static final String EXTRA_FIELDS = "extra_fields";

    private static final String TYPE = "campaign_type";

	private static final String EXPIRED = "expired";

	private final double delivered;
	private final int action;
	/**
	 * expires and offerCategory are not final because the JSON constructor rewrites them for the
	 * no-date category after reading them.
	 */
	private double expires;
	private final String message;
	private String offerCategory;
	private final String offerMessage;
	private final String sessionUUID;
	private final double starts;
	private final String subtitle;
	private final String title;
	private final int sorting;
	private final int opened;
	private final boolean isNew;
	private final String logoUrl;
    private final String extraFields;
    private final String type;

	private final boolean expired;

	public Campaign(String json) throws JSONException {
		this(new JSONObject(json));
	}

	/**
	 * Missing keys do not throw: strings become empty, doubles NaN, ints 0 and booleans false, so
	 * a campaign without dates carries NaN in delivered, starts and expires.
	 */
	public Campaign(JSONObject object) {
		logoUrl = object.optString(LOGO_URL);
		delivered = object.optDouble(DELIVERED);
		sessionUUID = object.optString(SESSION_UUID);
		subtitle = object.optString(SUBTITLE);
		starts = object.optDouble(STARTS);
		message = object.optString(MESSAGE);
		opened = object.optInt(OPENED);
		expires = object.optDouble(EXPIRES);
		offerCategory = object.optString(OFFER_CATEGORY);
		// Must follow the read of offerCategory. A category of "Standard-Offer-No-Date" (any case)
		// becomes "standard-offer" with expires 0, so filtering by "standard-offer" also finds
		// these campaigns.
		if (belongsInCategory("standard-offer-no-date")) {
			expires = 0;
			offerCategory = "standard-offer";
		}
		title = object.optString(TITLE);
		action = object.optInt(ACTION);
		offerMessage = object.optString(OFFER_MESSAGE);
		isNew = object.optBoolean(IS_NEW);
		sorting = object.optInt(SORTING);
        extraFields = object.optString(EXTRA_FIELDS);
        type = object.optString(TYPE);
		expired = object.optBoolean(EXPIRED);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the Parcel holds no keys, so
	 * reordering either side without the other shifts every later value into the wrong field.
	 */
	public Campaign(Parcel parcel) {
		action = parcel.readInt();
		delivered = parcel.readDouble();
		expires = parcel.readDouble();
		message = parcel.readString();
		offerCategory = parcel.readString();
		offerMessage = parcel.readString();
		sessionUUID = parcel.readString();
		starts = parcel.readDouble();
		subtitle = parcel.readString();
		title = parcel.readString();
		sorting = parcel.readInt();
		opened = parcel.readInt();
		// Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
		isNew = parcel.readInt() > 0;
		logoUrl = parcel.readString();
        extraFields = parcel.readString();
        type = parcel.readString();
		expired = parcel.readInt() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(action);
		dest.writeDouble(delivered);
		dest.writeDouble(expires);
		dest.writeString(message);
		dest.writeString(offerCategory);
		dest.writeString(offerMessage);
		dest.writeString(sessionUUID);
		dest.writeDouble(starts);
		dest.writeString(subtitle);
		dest.writeString(title);
		dest.writeInt(sorting);
		dest.writeInt(opened);
		dest.writeInt(isNew ? 1 : 0);
		dest.writeString(logoUrl);
        dest.writeString(extraFields);
        dest.writeString(type);
		dest.writeInt(expired ? 1 : 0);
	}

	/**
	 * Writes the keys the JSON constructor reads, so passing the result back to it rebuilds the
	 * fields, with dropped NaN dates reading back as NaN; a no-date campaign comes back as
	 * "standard-offer" with expires 0, since that rewrite already happened.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.putOpt(LOGO_URL, logoUrl);
			obj.putOpt(ACTION, action);
			// A NaN date (the key was missing) is left out, as JSON has no NaN.
			obj.putOpt(DELIVERED, Double.isNaN(delivered) ? null : delivered);
			obj.putOpt(EXPIRES, Double.isNaN(expires) ? null : expires);
			obj.putOpt(MESSAGE, message);
			obj.putOpt(OFFER_CATEGORY, offerCategory);
			obj.putOpt(OFFER_MESSAGE, offerMessage);
			obj.putOpt(SESSION_UUID, sessionUUID);
			obj.putOpt(STARTS, Double.isNaN(starts) ? null : starts);
			obj.putOpt(SUBTITLE, subtitle);
			obj.putOpt(TITLE, title);
			obj.putOpt(SORTING, sorting);
			obj.putOpt(OPENED, opened);
			obj.putOpt(IS_NEW, isNew);
            obj.putOpt(EXTRA_FIELDS, extraFields);
            obj.putOpt(TYPE, type);
			obj.putOpt(EXPIRED, expired);
		} catch (JSONException jException) {
			if (WarpConstants.DEBUG)
			    jException.printStackTrace();
		}
		return obj;
	}

	/**
	 * Case-insensitive match against the whole category string, false when it is null; "offer"
	 * does not match "coupon,offer", which needs the delimiter overload.
	 */
	public boolean belongsInCategory(String category) {
		return (offerCategory != null && offerCategory.equalsIgnoreCase(category));
	}

    public boolean belongsInType(String type) {
        return (this.type != null && this.type.equalsIgnoreCase(type));
    }

	/**
	 * The delimiter is a regular expression, as String.split takes one, so a pipe must be passed
	 * escaped. Example: category "Coupon,Offer" with delimiter "," splits into two parts, and
	 * "offer" matches the second.
	 */
	public boolean belongsInCategory(String category, String delimiter) {
		if (offerCategory == null)
			return false;

		String[] categories = offerCategory.split(delimiter);
		for (String c : categories) {
			if (c.equalsIgnoreCase(category))
				return true;
		}
		return false;
	}
	@Override
	public String toString() {
		JSONObject jObj = this.toJSONObject();
		return (jObj != null)?jObj.toString():null;
	}

	/**
	 * Indents two spaces per level; returns null, after logging a warning, if conversion fails.
	 */
	public String toHumanReadableString() {
		String result = null;
		try {
			result = this.toJSONObject().toString(2);
		} catch (JSONException jException) {
			WarpUtils.warn("Failed converting Campaign JSON object to String", jException);
		}
		return result;
	}

	public int getAction() {
		return action;
	}

	public double getDelivered() {
		return delivered;
	}

	public double getExpires() {
		return expires;
	}

	public String getMessage() {
		return message;
	}

	public String getOfferCategory() {
		return offerCategory;
	}

	public String getOfferMessage() {
		return offerMessage;
	}

	public String getSessionUUID() {
		return sessionUUID;
	}

	public double getStarts() {
		return starts;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}

	public int getSorting() {
		return sorting;
	}

	public int getOpened() {
		return opened;
	}

	/**
	 * @return the campaign image URL, built from the session uuid
	 *
	 */
	public String getImageUrl() {
		// Built from sessionUUID, not logoUrl, by appending it to a fixed base address; an empty
		// uuid yields the bare base.
		return "https://images.example/api/session/logo/" + this.sessionUUID;
	}

	public boolean getIsNew() {
		return isNew;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

    public String getExtraFields() {
        return extraFields;
    }

    public String getType() {
        return type;
    }

    public boolean isExpired() {
		return expired;
	}

	/**
	 * Android looks up this public static field by name to rebuild campaigns from a Parcel, so it
	 * must keep this name even though nothing here references it.
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator<Campaign>() {
		public Campaign createFromParcel(Parcel in) {
			return new Campaign(in);
		}

		public Campaign[] newArray(int size) {
			return new Campaign[size];
		}
	};
}

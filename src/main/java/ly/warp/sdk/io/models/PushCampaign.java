package ly.warp.sdk.io.models;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarplyProperty;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A push as the server sends it: its extras, read once. Push data arrive as text, so numbers and
 * lists come as their text form.
 */
public class PushCampaign {

	private static final String KEY_ACTION = "loyalty-action";
	private static final String KEY_SESSION_UUID = "session_uuid";
	private static final String KEY_TITLE = "alert";
	private static final String KEY_SUBTITLE = "subtitle";
	private static final String KEY_CONTENT = "message";
	private static final String KEY_STYLE = "style";
	private static final String KEY_BIG_TEXT = "big_text";
	private static final String KEY_SUMMARY_TEXT = "summary_text";
	private static final String KEY_INBOX_LINES = "inbox_lines";
	private static final String KEY_IMAGE_URL = "image_url";
	private static final String KEY_BIG_PICTURE_URL = "big_picture";
	private static final String KEY_COLOR = "color";
	private static final String KEY_SOUND = "sound";
	private static final String KEY_ACTIONS = "actions";

	private final int mAction;
	private final String mSessionUUID;
	private final String mTitle;
	private final String mSubtitle;
	private final String mContent;
	private final String mNotificationStyle;
	private final String mBigText;
	private final String mSummaryText;
	private final List<String> mInboxLines;
	private final String mImageUrl;
	private final String mBigPictureUrl;
	private final String mColor;
	private final String mSound;
	private final JSONArray mActions;

	/**
	 * Reads every field once; a missing string becomes "" rather than null.
	 */
	public PushCampaign(Bundle extras) {
		int action;
		try {
			// The action may come as a number or as text, and String.valueOf reads both, so 3 and
			// "3" both give 3. A missing key gives "null", which fails to parse and leaves -1.
			action = Integer.parseInt(String.valueOf(extras.get(KEY_ACTION)));
		} catch (NumberFormatException e) {
			action = -1;
		}
		mAction = action;
		mSessionUUID = extras.getString(KEY_SESSION_UUID, "");
		mTitle = extras.getString(KEY_TITLE, "");
		mSubtitle = extras.getString(KEY_SUBTITLE, "");
		mContent = extras.getString(KEY_CONTENT, "");
		mNotificationStyle = extras.getString(KEY_STYLE, "");
		mBigText = extras.getString(KEY_BIG_TEXT, "");
		mSummaryText = extras.getString(KEY_SUMMARY_TEXT, "");
		mImageUrl = extras.getString(KEY_IMAGE_URL, "");
		mBigPictureUrl = extras.getString(KEY_BIG_PICTURE_URL, "");
		mColor = extras.getString(KEY_COLOR, "");
		mSound = extras.getString(KEY_SOUND, "");
		// Missing or malformed action text leaves an empty array, so hasActions is false.
		mActions = toJSONArray(extras.getString(KEY_ACTIONS));

		JSONArray inboxLines = toJSONArray(extras.getString(KEY_INBOX_LINES));
		// Inbox lines arrive as JSON array text, so ["a","b"] gives two lines, with "" as the
		// fallback for each entry.
		mInboxLines = new ArrayList<>(inboxLines.length());
		for (int i = 0; i < inboxLines.length(); i++) {
			mInboxLines.add(WarpJSONParser.getStringFromJSONArray(inboxLines, i, ""));
		}
	}

	/**
	 * Never returns null: empty, null or unparsable text all give an empty array, so callers can
	 * call length() directly.
	 */
	private static JSONArray toJSONArray(String text) {
		if (TextUtils.isEmpty(text)) {
			return new JSONArray();
		}
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/**
	 * @return the campaign's action: 0 for a plain campaign; -1 when the push gave none readable
	 */
	public int getAction() {
		return mAction;
	}

	/**
	 * @return true when the push carries custom actions for the app to add
	 */
	public boolean hasActions() {
		return mActions.length() > 0;
	}

	public String getSessionUUID() {
		return mSessionUUID;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * @return the title, which the status bar shows as the ticker
	 */
	public String getTicker() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getContent() {
		return mContent;
	}

	/**
	 * @return "big_picture", "big_text", "inbox_style", or "" for the standard layout
	 */
	public String getNotificationStyle() {
		return mNotificationStyle;
	}

	public String getBigText() {
		return mBigText;
	}

	public String getSummaryText() {
		return mSummaryText;
	}

	public List<String> getInboxLines() {
		return mInboxLines;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public String getBigPictureUrl() {
		return mBigPictureUrl;
	}

	/**
	 * @return the colour as "#RRGGBB", or "" for the app's push colour
	 */
	public String getColor() {
		return mColor;
	}

	/**
	 * @return the app's raw sound the push names, else the app's PushSound setting or the
	 * system's notification sound
	 */
	public Uri getSoundUri(Context context) {
		// getIdentifier returns 0 when the app has no raw resource of that name, so an unknown
		// name falls back instead of giving a dead URI.
		if (!TextUtils.isEmpty(mSound)
				&& context.getResources().getIdentifier(mSound, "raw", context.getPackageName()) > 0) {
			return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + mSound);
		}
		return WarplyProperty.getPushSoundUri(context);
	}
}

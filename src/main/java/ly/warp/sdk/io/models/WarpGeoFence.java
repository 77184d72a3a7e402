package ly.warp.sdk.io.models;

import android.location.Location;

import ly.warp.sdk.utils.WarpJSONParser;

import org.json.JSONObject;

/**
 * A circular fence from the server's point-of-interest list: a centre and a radius in metres.
 */
public class WarpGeoFence {

	private static final String LATITUDE = "lat";
	private static final String LONGITUDE = "lon";
	private static final String RADIUS = "radius";

	private final double mLatitude;
	private final double mLongitude;
	private final double mRadius;

	/**
	 * Missing fields read as 0, so such a fence sits at 0,0 with radius 0 and matches only its
	 * exact centre.
	 */
	public WarpGeoFence(JSONObject poi) {
		mLatitude = WarpJSONParser.getDoubleFromJSONObject(poi, LATITUDE, 0);
		mLongitude = WarpJSONParser.getDoubleFromJSONObject(poi, LONGITUDE, 0);
		mRadius = WarpJSONParser.getDoubleFromJSONObject(poi, RADIUS, 0);
	}

	/**
	 * @return true when the point lies within the radius of the centre
	 */
	public boolean isInsideFence(double lat, double lng) {
		float[] distance = new float[1];
		// distanceBetween writes the distance in metres to distance[0]; a point on the edge counts
		// as inside.
		Location.distanceBetween(mLatitude, mLongitude, lat, lng, distance);
		return distance[0] <= mRadius;
	}
}

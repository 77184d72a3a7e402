package ly.warp.sdk.utils;

import android.support.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarpJSONParser {
    /**
     * Take f Object and parses a String field from it.
     * If the parsing fails, a default string will be used instead.
     *
     * @param obj to parse
     * @param key to retrieve the String
     * @param def value to return in case an error occur
     * @return String field or default value
     */
    public static String getStringFromJSON(JSONObject obj, String key, String def) {
        // Any failure, including a missing key or a null obj, returns def instead of throwing.
        try {
            return obj.getString(key);
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }

        return def;
    }

    /**
     * Create a JSONObject from a String.
     *
     * @param string to convert into JSONObject
     * @return JSONObject or new empty JSONObject if can't convert.
     */
    public static JSONObject getJSONFromString(String string) {
        // Starts with an empty object so a null or malformed string still gives a usable, empty
        // result.
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject(string);
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }

        return result;
    }

    /**
     * Retrieve a nested JSONObject from a JSONObject.
     *
     * @param obj       to parse
     * @param objectKey to parse
     * @return JSONObject or new empty JSONObject if can't convert.
     */
    public static JSONObject getJObjectFromJSON(JSONObject obj, String objectKey) {
        JSONObject result = new JSONObject();
        try {
            result = obj.getJSONObject(objectKey);
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return result;
    }

    /**
     * Take f Object and parses a String field from it.
     * If the parsing fails, a default string will be used instead.
     *
     * @param obj to parse
     * @param key to retrieve the String
     * @param def value to return in case an error occur
     * @return String field or default value
     */
    public static String getStringFromJSONArray(JSONArray obj, int key, String def) {
        try {
            // An index out of range or a JSON null returns def.
            return obj.getString(key);
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }

        return def;
    }

    /**
     * Take f Object and parses a JSONArray field from it.
     * If the parsing fails, an empty JSONArray will be used instead.
     *
     * @param obj to parse
     * @param key to retrieve the JSONArray
     * @return JsonArray field or new empty JSONArray
     */
    public static JSONArray getJSONArrayFromJson(JSONObject obj, String key) {
        JSONArray result = new JSONArray();
        try {
            result = obj.getJSONArray(key);
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }

        return result;
    }

    /**
     * Retrieve a JSONObject from a JSONArray.
     *
     * @param obj      to parse
     * @param position to convert into JSONObject
     * @return JSONObject or new empty JSONObject if can't convert.
     */
    public static JSONObject getJObjectFromJArray(JSONArray obj, int position) {
        JSONObject result = new JSONObject();
        try {
            result = obj.getJSONObject(position);
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return result;
    }

    /**
     * Take f Object and parses a Int field from it.
     * If the parsing fails, a default int will be used instead.
     *
     * @param obj to parse
     * @param key to retrieve the Int
     * @param def value to return in case an error occur
     * @return Int field or default value
     */
    public static int getIntFromJSONObject(JSONObject obj, String key, int def) {
        int result = def;
        try {
            // org.json coerces numeric strings and doubles, so "7" and 7.9 both give 7; only
            // values that cannot be coerced return def.
            result = obj.getInt(key);

        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return result;
    }

    /**
     * Take f Object and parses a Long field from it.
     * If the parsing fails, a default value will be used instead.
     *
     * @param obj to parse
     * @param key to retrieve the Long
     * @param def value to return in case an error occur
     * @return Long field or default value
     */
    public static long getLongFromJSONObject(JSONObject obj, String key, long def) {
        long result = def;
        try {
            // Same coercion as getInt; a double value is truncated toward zero.
            result = obj.getLong(key);
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return result;
    }

    /**
     * Take f Object and parses a Double field from it.
     * If the parsing fails, a default value will be used instead.
     *
     * @param obj to parse
     * @param key to retrieve the Double
     * @param def value to return in case an error occur
     * @return Double field or default value
     */
    public static double getDoubleFromJSONObject(JSONObject obj, String key, double def) {
        double result = def;
        try {
            result = obj.getDouble(key);
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return result;
    }

    /**
     * Take f Object and parses a float field from it.
     * If the parsing fails, a default value will be used instead.
     *
     * @param obj to parse
     * @param key to retrieve the float
     * @param def value to return in case an error occur
     * @return float field or default value
     */
    public static float getFloatFromJSONObject(JSONObject obj, String key, float def) {
        float result = def;
        try {
            // Read as a double and narrowed, so large values lose precision; 0.1 becomes 0.1f.
            result = (float) obj.getDouble(key);
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return result;
    }

    /**
     * Take f Object and parses a boolean field from it.
     * If the parsing fails, a default value will be used instead.
     *
     * @param obj to parse
     * @param key to retrieve the boolean
     * @param def value to return in case an error occur
     * @return boolean field or default value
     */
    public static boolean getBooleanFromJSONObject(JSONObject obj, String key, boolean def) {
        boolean result = def;
        try {
            result = obj.getBoolean(key);
        } catch (Exception e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return result;
    }

    /**
     * Create a JSONObject holding a single key and its related value.
     *
     * @param key   String in JSONObject
     * @param value String in JSONObject
     * @return JSONObject
     */
    public static JSONObject createJSONObjectFromString(String key, String value) {
        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips the put when key or value is null, so the result is then an empty
            // object.
            jsonObject.putOpt(key, value);
        } catch (Exception e) {
            // Unlike the other helpers, this prints the trace whether or not DEBUG is set.
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Parse array from json to list of given class of form List<T>
     * eg: json {"users" : [{"name":"foo"},{"name":"boo"}]}
     *
     * @param json  valid json
     * @param key   key of array
     * @param clazz class of array elements
     * @param <T>   generic type
     * @return List<T>
     */
    @NonNull
    public static <T> List<T> parseJsonToList(JSONObject json, String key, Class<T> clazz) {
        // A null json or a missing or non-array key gives an empty list.
        JSONArray jsonArray = json != null ? json.optJSONArray(key) : null;
        return parseJsonToList(jsonArray, clazz);
    }

    /**
     * Parse array from json to list of given class of form List<T>
     * eg: json [{"name":"foo"},{"name":"boo"}]
     *
     * @param jsonArray json array object
     * @param clazz     class of array elements
     * @param <T>       generic type
     * @return List<T>
     */
    @NonNull
    public static <T> List<T> parseJsonToList(JSONArray jsonArray, Class<T> clazz) {
        if (jsonArray == null)
            return new ArrayList<>(0);

        List<T> list = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // T needs a public constructor taking a JSONObject; otherwise every element falls
                // back to the raw value below.
                Constructor<T> constructor = clazz.getConstructor(JSONObject.class);
                // optJSONObject returns null for elements that are not objects, so the constructor
                // may receive null.
                T t = constructor.newInstance(jsonArray.optJSONObject(i));
                list.add(t);
            } catch (Exception e) {
                try { //no json, maybe simple array
                    // An element of another type fails the cast and is left out.
                    list.add(clazz.cast(jsonArray.opt(i)));
                } catch (Exception ignored) {
                }
            }
        }
        return list;
    }
}

package com.norvevia.zdzf.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one value of a JSON object as text.
 */
public class JsonUtil {

	/**
	 * Parses json as an object and returns the value of key as text; null when json is null,
	 * empty or not a JSON object, when the key is missing or when its value is JSON null.
	 */
	public static String findByKey(String json, String key) {
		if (json == null) {
			return null;
		}
		try {
			return findByKey(new JSONObject(json), key);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Returns the value of key as text: a string as it is, a number as its JSON text ("12"), a
	 * nested object or array as its JSON text; null when the key is missing or JSON null.
	 */
	public static String findByKey(JSONObject obj, String key) {
		if (obj.isNull(key)) {
			return null;
		}
		Object value = obj.opt(key);
		if (value instanceof Number) {
			try {
				return JSONObject.numberToString((Number) value);
			} catch (JSONException e) {
				return value.toString();
			}
		}
		return value.toString();
	}
}

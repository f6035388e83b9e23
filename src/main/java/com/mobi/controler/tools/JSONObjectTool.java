package com.mobi.controler.tools;

import org.json.JSONObject;

/**
 * Reads values from a JSONObject with a fallback for a key that is missing or null.
 */
public class JSONObjectTool {

	private final JSONObject mJson;

	public JSONObjectTool(JSONObject json) {
		mJson = json;
	}

	private boolean missing(String key) {
		return mJson == null || !mJson.has(key) || mJson.isNull(key);
	}

	/** The value as text (numbers and booleans are turned into text). */
	public String getString(String key, String fallback) {
		return missing(key) ? fallback : mJson.optString(key, fallback);
	}

	/** The value as an int; the fallback also when it is not a number. */
	public int getInt(String key, int fallback) {
		return missing(key) ? fallback : mJson.optInt(key, fallback);
	}

	/** The value as a long; the fallback also when it is not a number. */
	public long getLong(String key, long fallback) {
		return missing(key) ? fallback : mJson.optLong(key, fallback);
	}

	/** The value as a double; the fallback also when it is not a number. */
	public double getDouble(String key, double fallback) {
		return missing(key) ? fallback : mJson.optDouble(key, fallback);
	}
}

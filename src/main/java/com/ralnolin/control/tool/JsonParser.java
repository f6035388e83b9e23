package com.ralnolin.control.tool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the speech recogniser's JSON results.
 */
public class JsonParser {

	/**
	 * The text of one dictation result, {"ws":[{"cw":[{"w":"..."}, ...]}, ...]}: the first candidate
	 * word ("w" of cw[0]) of every segment, joined. Gives what could be read before a parse error
	 * (an empty text for a result that is not JSON).
	 */
	public static String parseIatResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONObject result = new JSONObject(new JSONTokener(json));
			JSONArray words = result.optJSONArray("ws");
			if (words != null) {
				for (int i = 0; i < words.length(); i++) {
					JSONArray candidates = words.getJSONObject(i).optJSONArray("cw");
					if (candidates != null && candidates.length() > 0) {
						text.append(candidates.getJSONObject(0).optString("w"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return text.toString();
	}
}

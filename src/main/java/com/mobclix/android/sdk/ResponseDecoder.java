/*
 * Parses the ad server's response and keeps the creative at one index as JSON text, or "" when the
 * array is missing, the index is out of range or the entry is not an object; text that is not JSON
 * makes the constructor throw JSONException.
 */
package com.mobclix.android.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks one creative out of the ad server's response {"creatives": [...]}.
 */
final class ResponseDecoder {
	/** The creative at the index as JSON text, "" when there is none. */
	final String decoded;

	ResponseDecoder(String raw, int index) throws JSONException {
		JSONArray creatives = new JSONObject(raw).optJSONArray("creatives");
		JSONObject creative = creatives == null ? null : creatives.optJSONObject(index);
		decoded = creative == null ? "" : creative.toString();
	}

	final String getDecoded() {
		return decoded;
	}
}

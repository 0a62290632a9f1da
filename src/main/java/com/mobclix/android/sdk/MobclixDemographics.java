/*
 * Keeps a copy of the last map sent, so the caller's later edits are not seen; each call replaces
 * the whole map, and it is null until the first call.
 */
package com.mobclix.android.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * What the app tells of its user, sent with each ad request under the keys that
 * AdRequestRunnable reads ("dbd" birthday, "dg" gender, "dci" city and so on).
 */
public final class MobclixDemographics {
	static Map<String, Object> demographics = null;

	private MobclixDemographics() {
	}

	public static void sendDemographics(Map<String, Object> values) {
		demographics = new HashMap<String, Object>(values);
	}
}

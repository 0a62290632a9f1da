/*
 * Collects per-group timing and info entries, and logs a group's map at verbose level when it is
 * finished, dropping it. Entries for a group that was never started or is already finished are
 * ignored.
 */
package com.mobclix.android.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Times the steps of an ad cycle. A group is named by its caller; a benchmark's id is its parent's
 * id, "/" and its own name, so finishing it gives the parent's id back.
 */
final class MobclixInstrumentation {
	static final String AD_VIEW = "ad_view";
	/** Each open group's timings and values, in the order they came. */
	private final Map<String, Map<String, Object>> groups = new HashMap<String, Map<String, Object>>();
	private final Map<String, Long> started = new HashMap<String, Long>();

	final synchronized String startGroup(String name, String type) {
		// Starting an open group again keeps its entries and its first type.
		if (!groups.containsKey(name)) {
			Map<String, Object> group = new LinkedHashMap<String, Object>();
			group.put("type", type);
			groups.put(name, group);
		}
		return name;
	}

	final synchronized String benchmarkStart(String id, String name) {
		String child = id + "/" + name;
		started.put(child, System.currentTimeMillis());
		return child;
	}

	final synchronized String benchmarkFinish(String id) {
		Long start = started.remove(id);
		int parent = id.lastIndexOf('/');
		if (start != null) {
			// The group is the id's first segment: after startGroup("ad_view_320x50"),
			// benchmarkStart gives "ad_view_320x50/request", and finishing it stores, say, "120
			// ms" under that key and returns "ad_view_320x50"; an id without "/" comes back
			// unchanged.
			addInfo((System.currentTimeMillis() - start) + " ms", id, id.substring(0, id.indexOf('/')));
		}
		return parent < 0 ? id : id.substring(0, parent);
	}

	final synchronized void addInfo(Object value, String key, String group) {
		if (groups.containsKey(group)) {
			groups.get(group).put(key, value);
		}
	}

	final synchronized void finishGroup(String group) {
		Map<String, Object> finished = groups.remove(group);
		if (finished != null) {
			Log.v("MobclixInstrumentation", group + " " + finished);
		}
	}
}

/*
 * Lets an app feed keywords and a query into ad requests and hear of failed loads.
 */
package com.mobclix.android.sdk;

/**
 * Told of an ad view's failures, and asked for the keywords and query of its requests.
 */
public interface MobclixAdViewListener {
	String keywords();

	String query();

	void onFailedLoad();
}

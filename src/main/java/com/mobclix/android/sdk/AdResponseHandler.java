/*
 * Receives the outcome of an AdRequestRunnable and updates the owning MobclixAdView, ignoring
 * every message while the view is paused. A "success" message carries the raw JSON under
 * "response", which is decoded and turned into the view's current creative. A "failure" message
 * tells the listeners and clears the request throttle.
 */
package com.mobclix.android.sdk;

import android.os.Handler;
import android.os.Message;

/**
 * The Class AdResponseHandler.
 * Handles the json repsonse from an ad request thread.
 * 
 * @see AdLoaderThread
 */
final class AdResponseHandler extends Handler {
	/** The adView that the ad response is bound to. */
	final MobclixAdView adView;

	/**
	 * Instantiates a new ad response handler.
	 * 
	 * @param adView the adView
	 */
	AdResponseHandler(MobclixAdView adView) {
		this.adView = adView;
	}

	@Override
	final public void handleMessage(Message msg) {
		if (!adView.paused) {
			String type = msg.getData().getString("type");
			if (type.equals("success")) {
				String benchmarkId;
				benchmarkId = adView.instrumentation.startGroup(adView.instrumentationName, MobclixInstrumentation.AD_VIEW);
				benchmarkId = adView.instrumentation.benchmarkStart(benchmarkId, "handle_response");
				// The creative being replaced is kept as previousCreative before a new one is
				// built.
				if (adView.currentCreative != null) {
					adView.previousCreative = adView.currentCreative;
				}
				try {
					benchmarkId = adView.instrumentation.benchmarkStart(benchmarkId, "a_decode_json");
					adView.rawResponse = msg.getData().getString("response");
					adView.instrumentation.addInfo(adView.rawResponse, "raw_json", adView.instrumentationName);
					adView.decodedResponse = new ResponseDecoder(adView.rawResponse, 0);
					// An empty decoded response leaves currentCreative unchanged and requests
					// nothing more; an invalid creative, or any exception while decoding, makes
					// the view load the next ad instead.
					if (adView.decodedResponse.decoded.length() > 0) {
						adView.instrumentation.addInfo(adView.decodedResponse.getDecoded(), "decoded_json", adView.instrumentationName);
						adView.currentCreative = new MobclixCreative(adView, adView.decodedResponse.getDecoded(), false);
						// New Ad downloaded but is invalid.
						if (!adView.currentCreative.isValid()) {
							adView.loadNextAd("");
						}
					}
					adView.instrumentation.benchmarkFinish(benchmarkId);
				} catch (Exception e) {
					benchmarkId = adView.instrumentation.benchmarkFinish(benchmarkId);
					adView.instrumentation.benchmarkFinish(benchmarkId);
					adView.instrumentation.finishGroup(adView.instrumentationName);
					adView.loadNextAd("");
				}
			} else if (type.equals("failure")) {
				for (MobclixAdViewListener listener: adView.listeners) {
					if (listener != null) {
						listener.onFailedLoad();
					}
				}
				// Zeroing lastRequestTime lets the next AdRequestRunnable pass its 5 second check
				// right after a failure.
				adView.lastRequestTime = 0;
			}
		}
	}
}

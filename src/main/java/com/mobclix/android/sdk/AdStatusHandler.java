/*
 * On any message, unless the view is stopped, applies the per-size server settings from Mobclix to
 * the ad view and starts its requests. When ads are disabled for that size, it reports
 * onFailedLoad to every listener instead.
 */
package com.mobclix.android.sdk;

import android.os.Handler;
import android.os.Message;

final class AdStatusHandler extends Handler {
	final MobclixAdView adView;

	AdStatusHandler(MobclixAdView adView) {
		this.adView = adView;
	}

	@Override
	final public void handleMessage(Message msg) {
		if (!this.adView.stopped) {
			if (Mobclix.getInstance().isEnabled(adView.size)) {
				adView.enabled = true;

				// A state of -1 marks a setting the app has not chosen, so only those settings
				// take the server value.
				if (adView.allowAutoplayState == -1) {
					adView.setAllowAutoplay(Mobclix.getInstance().shouldAutoplay(adView.size));
				}
				if (adView.sizeSettingState == -1) {
					adView.applySizeSetting(Mobclix.getInstance().getSizeSetting(adView.size));
				}
				// The server refresh time is used only when the view has none and the value is at
				// least 15000 ms; a value of 10000 is ignored, leaving refreshTime at 0.
				if (adView.refreshTime == 0) {
					if (Mobclix.getInstance().getRefreshTime(adView.size) >= 15000) {
						adView.setRefreshTime(Mobclix.getInstance().getRefreshTime(adView.size));
					}
				}

				adView.beginRequests();
			} else {
				for ( MobclixAdViewListener listener : adView.listeners ) {
					if ( listener != null ) {
						listener.onFailedLoad();
					}
				}
			}
		}
	}
}

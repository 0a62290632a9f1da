/*
 * Waits for Mobclix to finish initializing, then enables WebView cookies and sends an empty
 * message 0 to the ad view's settings handler.
 */
package com.mobclix.android.sdk;

import android.webkit.CookieManager;

final class WebCookieEnabler implements Runnable {
	final MobclixAdView adView;
	
	WebCookieEnabler(MobclixAdView adView) {
		this.adView = adView;
	}
	
	@Override
	final public void run() {
		long starttime = System.currentTimeMillis();
		try {
			// Wait up to 10 seconds for Mobclix to finish initializing.
			while (Mobclix.getInstance().getInitializationState() != 1 && (System.currentTimeMillis() - starttime) < 10000) {
				
			}
		} catch(Exception e) {
			// If Mobclix cannot be queried, both the cookie setting and the settings message are
			// skipped.
			return;
		}
		
		// Reached either at initialization state 1 or after the 10 second limit, so cookies are
		// enabled and the handler notified even if initialization never finished.
		CookieManager.getInstance().setAcceptCookie(true);
		adView.settingsHandler.sendEmptyMessage(0);
	}
}

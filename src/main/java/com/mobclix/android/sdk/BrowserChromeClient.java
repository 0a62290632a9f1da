/*
 * Feeds WebView load progress into the host activity's window progress bar.
 */
package com.mobclix.android.sdk;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class BrowserChromeClient extends WebChromeClient {
	final BrowserLayout layout;
	
	BrowserChromeClient(BrowserLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public final void onProgressChanged(WebView view, int progress) {
		// WebView reports 0 to 100, while the window progress bar runs 0 to 10000, so 45 percent
		// becomes 4500.
		layout.hostActivity.setProgress(progress * 100);
	}
}

/*
 * Handles navigation inside the in-app browser's WebView and dismisses the browser activity's
 * loading dialog when a page finishes.
 */
package com.mobclix.android.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class BrowserViewClient extends WebViewClient {
	final BrowserLayout layout;
	
	BrowserViewClient(BrowserLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public final void onPageFinished(WebView view, String url) {
		layout.activity.loadingDialog.dismiss();
	}
	
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A mailto: link, for example, is opened through ACTION_VIEW by whichever app handles it,
		// while http, https and scheme-less URLs load in this same WebView.
		Uri uri = Uri.parse(url);
		// Non-web schemes are handed to other apps.
		if (uri.getScheme() != null && !uri.getScheme().equals("http") && !uri.getScheme().equals("https")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			try {
				layout.activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app handles the scheme: the page stays where it is.
			}
		} else {
			view.loadUrl(url);
		}
		// Returning true in every case tells the WebView this method handled the URL, so it never
		// navigates on its own.
		return true;
	}
}

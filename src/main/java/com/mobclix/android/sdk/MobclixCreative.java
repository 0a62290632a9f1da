/*
 * Turns one creative's JSON into a WebView inside the ad view: a valid creative, one with
 * non-empty "html", replaces every view below the overlay, marks the overlay for a shown ad and
 * finishes the view's instrumentation group. Links tapped in it, or the creative's own url under
 * autoplay, open MobclixBrowserActivity with the url and browserType as JSON.
 */
package com.mobclix.android.sdk;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One creative of an ad response, {"html", "url", "browserType"}: its HTML in a WebView under the
 * overlay of its ad view; a tap on a link opens the ad browser.
 */
final class MobclixCreative extends WebViewClient {
	final MobclixAdView adView;
	final String html;
	final String url;
	final String browserType;
	WebView webView;

	/**
	 * Puts a valid creative on screen in place of the previous one; with autoplay its link opens in
	 * the ad browser at once.
	 */
	MobclixCreative(MobclixAdView adView, String json, boolean autoplay) throws JSONException {
		this.adView = adView;
		JSONObject creative = new JSONObject(json);
		html = creative.optString("html");
		url = creative.optString("url");
		// optString gives "" for a missing html or url, and browserType is "standard" when absent.
		browserType = creative.optString("browserType", "standard");
		if (!isValid()) {
			// An invalid creative leaves webView null and the screen untouched; callers can tell
			// by isValid.
			return;
		}
		webView = new WebView(adView.getContext());
		webView.setWebViewClient(this);
		// The url serves as the base for relative links in the HTML.
		webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
		// The overlay is always the last child, on top of the creative.
		adView.removeViews(0, adView.getChildCount() - 1);
		adView.addView(webView, 0, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		adView.overlay.adShown = true;
		adView.overlay.invalidateRequested = true;
		adView.overlay.invalidate();
		adView.instrumentation.finishGroup(adView.instrumentationName);
		if (autoplay) {
			open(url);
		}
	}

	final boolean isValid() {
		return html.length() > 0;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String link) {
		open(link);
		// Returning true stops the WebView from navigating itself, so every link goes to the
		// browser activity instead.
		return true;
	}

	private void open(String link) {
		try {
			String data = new JSONObject().put("url", link).put("browserType", browserType).toString();
			adView.getContext().startActivity(new Intent(adView.getContext(), MobclixBrowserActivity.class)
					.putExtra("data", data));
		} catch (JSONException e) {
			// Not reached: both values are strings.
		}
	}
}

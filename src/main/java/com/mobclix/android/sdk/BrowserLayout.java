/*
 * Builds the full-screen WebView content for the in-app browser from a JSON description: a page
 * URL, optional cached HTML and a browser type. The WebView runs with JavaScript on, a
 * BrowserViewClient for navigation and page-finished handling, and a BrowserChromeClient for
 * progress. The "minimal" type adds a round close button handled by CloseButtonListener, and any
 * exception while building finishes the host activity.
 */
package com.mobclix.android.sdk;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

final class BrowserLayout extends RelativeLayout {
	final MobclixBrowserActivity activity;
	private String url;
	private String cachedHtml = "";
	private String browserType = "standard";
	Activity hostActivity;
	WebView webView;
	
	BrowserLayout(MobclixBrowserActivity activity, Activity hostActivity, String jsonData) {
		super(hostActivity);

		this.activity = activity;
		
		try {
			this.hostActivity = hostActivity;
			
			try {
				JSONObject json = new JSONObject(jsonData);
				
				// Each key falls back on its own when missing, so JSON holding only a url still
				// loads it in the standard browser; unparseable JSON keeps the default cached HTML
				// and type and uses the default URL.
				try {
					this.url = json.getString("url");
				} catch (Exception e) {
					this.url = "http://www.adsdk.example";
				}
				
				try {
					this.cachedHtml = json.getString("cachedHTML");
				} catch (Exception e) {
					this.cachedHtml = "";
				}
				
				try {
					this.browserType = json.getString("browserType");
				} catch (Exception e) {
					this.browserType = "standard";
				}
			} catch (JSONException e) {
				this.url = "http://www.adsdk.example";
			}
			
			
			this.webView = new WebView(hostActivity);
			activity.setProgressBarVisibility(true);
					
			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.setWebViewClient(new BrowserViewClient(this));
			this.webView.setWebChromeClient(new BrowserChromeClient(this));
			this.webView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			// Cached HTML, when present, is shown instead of fetching the page, with the URL as
			// its base so relative links resolve against it.
			if (this.cachedHtml.equals("")) {
				this.webView.loadUrl(this.url);
			} else {
				this.webView.loadDataWithBaseURL(this.url, this.cachedHtml, "text/html", "utf-8", null);
			}
			
			this.addView(this.webView);
			
			// The minimal browser gets a round close button in the top left corner.
			if (this.browserType.equals("minimal")) {
				// The activity converts the sizes from dip, giving a 30 dip button placed 5 dip
				// from the top and left edges; it is added after the WebView, so it draws on top
				// of it.
				LayoutParams lp = new RelativeLayout.LayoutParams(
						activity.convertToDip(30), 
						activity.convertToDip(30));
				lp.setMargins(activity.convertToDip(5), activity.convertToDip(5), 0, 0);
				
				ImageView iv = new ImageView(activity);
				iv.setLayoutParams(lp);
				iv.setImageResource(android.R.drawable.ic_notification_clear_all);

				ShapeDrawable roundBtn = new ShapeDrawable(new ArcShape(0, 360));
				roundBtn.setPadding(
						activity.convertToDip(-7), 
						activity.convertToDip(-7), 
						activity.convertToDip(-7), 
						activity.convertToDip(-7));

				iv.setBackgroundDrawable(roundBtn);
				iv.setOnClickListener(new CloseButtonListener(this));
				this.addView(iv);
			}
		} catch (Exception e) {
			this.hostActivity.finish();
		}
	}
}

/*
 * Finishes the browser activity when the close button drawn over the WebView is tapped.
 */
package com.mobclix.android.sdk;

import android.view.View;

final class CloseButtonListener implements View.OnClickListener {
	final BrowserLayout layout;
	
	CloseButtonListener(BrowserLayout layout) {
		this.layout = layout;
	}
	
	@Override
	public final void onClick(View v) {
		layout.activity.finish();
	}
}

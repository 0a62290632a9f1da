/*
 * Opens a full-window browser for an ad link: the layout is built from the Intent's "data" extra,
 * starts at zero size and grows to the screen over 500 ms while a cancelable loading dialog shows.
 */
package com.mobclix.android.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The in-app ad browser: shows the page that its Intent's "data" JSON names (see BrowserLayout),
 * growing from nothing to the full window, with a loading dialog until the page has loaded.
 */
public final class MobclixBrowserActivity extends Activity {
	ProgressDialog loadingDialog;
	BrowserLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		loadingDialog = ProgressDialog.show(this, null, "Loading…", true, true,
				new BrowserCancelListener(this));
		layout = new BrowserLayout(this, this, getIntent().getStringExtra("data"));
		// Zero-size params keep the page hidden until the animation starts enlarging it.
		setContentView(layout, new ViewGroup.LayoutParams(0, 0));
		DisplayMetrics screen = getResources().getDisplayMetrics();
		ViewResizeAnimation opening = new ViewResizeAnimation(this, layout, 0, screen.widthPixels,
				0, screen.heightPixels);
		opening.setDuration(500);
		layout.startAnimation(opening);
	}

	final int convertToDip(int dips) {
		// Multiplies by the screen density and truncates, so 50 at density 1.5 gives 75.
		return (int) (dips * getResources().getDisplayMetrics().density);
	}
}

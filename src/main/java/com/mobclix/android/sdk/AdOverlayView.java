package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

final class AdOverlayView extends View {
	final MobclixAdView adView;
	boolean adShown = false;
	boolean invalidateRequested = false;
	
	final void reset() {
		adShown = false;
		invalidateRequested = false;		
	}
	
	final boolean isAdShown() {
		return adShown;
	}
	
	final boolean isInvalidateRequested() {
		return invalidateRequested;
	}
	
	public AdOverlayView(MobclixAdView adView, Context context) {
		super(context);
		this.adView = adView;
	}
	
	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A requested invalidate is reported to Mobclix once on the next draw; the ad is then shown,
		// and clearing the request keeps later draws silent.
		if (invalidateRequested) {
			Mobclix.getInstance().onOverlayDrawn();
			adShown = true;
			invalidateRequested = false;
		}
	}
}

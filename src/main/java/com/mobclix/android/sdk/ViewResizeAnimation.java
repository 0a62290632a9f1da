/*
 * Animates a view's layout width and height linearly between two sizes by rewriting its layout
 * params on each animation frame.
 */
package com.mobclix.android.sdk;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

final class ViewResizeAnimation extends Animation {
	final MobclixBrowserActivity activity;
	View view;
	float startWidth;
	float widthDelta;
	float startHeight;
	float heightDelta;
	
	ViewResizeAnimation(MobclixBrowserActivity activity, View view, float startWidth, float toWidth, float startHeight, float toHeight) {
		this.activity = activity;
	    this.view = view;
	    this.startHeight = startHeight;
	    this.heightDelta = toHeight - this.startHeight;
	    this.startWidth = startWidth;
	    this.widthDelta = toWidth - this.startWidth;
	}

	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// With a start of 100, a target of 300 and an interpolated time of 0.5, the size is 100 +
		// 200 × 0.5 = 200; fractional sizes are truncated by the int cast.
		lp.height = (int) (startHeight + heightDelta * interpolatedTime); 
		lp.width = (int) (startWidth + widthDelta * interpolatedTime);
		// Setting the params again triggers a new layout, which makes the changed size visible on
		// this frame.
		view.setLayoutParams(lp);
	}
}

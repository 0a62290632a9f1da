/*
 * Owns one banner slot. The constructor places an overlay as the only child, so it stays last and
 * on top, creates the request runnable with its response handler, and starts cookie setup on a
 * separate thread. Settings reach the view through settingsHandler and the setters below, after
 * which beginRequests schedules the runnable on a single background thread. paused, stopped,
 * lastRequestTime and requestSkipped are written on one thread and read on the other, hence
 * volatile.
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An ad banner of one size ("320x50"): it waits for the Mobclix settings, then requests ads off the
 * main thread every refreshTime ms and shows each creative under its overlay.
 */
public class MobclixAdView extends RelativeLayout {
	final MobclixInstrumentation instrumentation = new MobclixInstrumentation();
	final String instrumentationName;
	final String size;
	String creativeId = null;
	String adCode = "";
	String adUrl = null;
	String adSpace = null;
	int requestCount = 0;
	/** -1 until set, then 1 or 0. */
	int allowAutoplayState = -1;
	/** -1 until set, then 1 or 0. */
	int sizeSettingState = -1;
	boolean testMode = false;
	/**
	 * A HashSet ignores the same listener added twice and gives no order among listeners.
	 */
	final HashSet<MobclixAdViewListener> listeners = new HashSet<MobclixAdViewListener>();
	volatile boolean paused = false;
	volatile boolean stopped = false;
	boolean enabled = false;
	final AdOverlayView overlay;
	volatile long lastRequestTime = 0;
	long refreshTime = 0;
	MobclixCreative currentCreative = null;
	MobclixCreative previousCreative = null;
	String rawResponse;
	ResponseDecoder decodedResponse;
	final AdStatusHandler settingsHandler;
	final AdRequestRunnable adRequest;
	/**
	 * One thread, so scheduled refreshes and loadNextAd calls run one after another and never
	 * overlap.
	 */
	private final ScheduledExecutorService requestThread = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> refresh = null;
	private volatile boolean requestSkipped = false;

	public MobclixAdView(Context context, String size) {
		super(context);
		this.size = size;
		instrumentationName = MobclixInstrumentation.AD_VIEW + "_" + size;
		settingsHandler = new AdStatusHandler(this);
		overlay = new AdOverlayView(this, context);
		addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		adRequest = new AdRequestRunnable(this, new AdResponseHandler(this));
		new Thread(new WebCookieEnabler(this)).start();
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		listeners.add(listener);
	}

	/** Runs a request at once, then every refreshTime ms (once only when it is 0). */
	final void beginRequests() {
		if (refresh != null) {
			// Cancelling first stops two schedules from running side by side when beginRequests is
			// called again; false lets a request already running finish.
			refresh.cancel(false);
		}
		// scheduleWithFixedDelay counts refreshTime from the end of each run, so a slow request
		// pushes the next one back instead of stacking them.
		refresh = refreshTime > 0
				? requestThread.scheduleWithFixedDelay(adRequest, 0, refreshTime, TimeUnit.MILLISECONDS)
				: requestThread.schedule(adRequest, 0, TimeUnit.MILLISECONDS);
	}

	final void loadNextAd(String params) {
		adRequest.setAdditionalParams(params);
		// Runs in addition to any schedule, queued behind a request that is already running.
		requestThread.execute(adRequest);
	}

	/** A skipped request is made as soon as the view shows again. */
	final void handleSkippedRequest() {
		requestSkipped = true;
	}

	final void setAllowAutoplay(boolean allow) {
		allowAutoplayState = allow ? 1 : 0;
	}

	/** With the size setting on, the view takes its size's own dimensions in dips. */
	final void applySizeSetting(boolean useSize) {
		sizeSettingState = useSize ? 1 : 0;
		if (useSize) {
			// For "320x50" at density 1.5 this gives 480 by 75 pixels; a size without an "x" or
			// with non-numeric parts throws here.
			String[] dimensions = size.split("x");
			float density = getResources().getDisplayMetrics().density;
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp == null) {
				// A view not yet attached to a parent can have no layout params, so fresh ones are
				// made to carry the size.
				lp = new ViewGroup.LayoutParams(0, 0);
			}
			lp.width = (int) (Integer.parseInt(dimensions[0]) * density);
			lp.height = (int) (Integer.parseInt(dimensions[1]) * density);
			setLayoutParams(lp);
		}
	}

	final void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Any state but VISIBLE, whether INVISIBLE or GONE, pauses requests.
		paused = visibility != VISIBLE;
		// The flag is cleared before the call, so a skipped request is made once, on the first
		// return to visible.
		if (!paused && requestSkipped) {
			requestSkipped = false;
			loadNextAd("");
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopped = true;
		if (refresh != null) {
			// false leaves a request already running to end on its own.
			refresh.cancel(false);
		}
	}
}

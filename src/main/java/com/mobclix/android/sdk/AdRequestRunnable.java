/*
 * Builds an ad-request URL from SDK, device, ad-view and listener data. When the ad view is
 * eligible, it hands that URL to the AdLoaderThread base to send, and the result goes to the given
 * Handler. run() decides whether to request: a paused view, a locked keyguard or an app not in the
 * foreground each count as a skipped request, a pending overlay redraw is served instead of a new
 * ad, and runs within 5 seconds of the last request do nothing. buildRequestUrl() times each group
 * of query parameters through the ad view's MobclixInstrumentation and records the finished URL
 * there. additionalParams is set between requests and consumed by the next build.
 */
package com.mobclix.android.sdk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;

/**
 * The Class AdRequestRunnable.
 * Builds the request url and executes the new ad request.
 *<p>
 * When building the url, constant values such as system keys, and
 * variable values such as ad keywords are concatenated together.
 * <p>
 * MobclixInstrumentation is used to time each of these parts.
 * 
 * @see AdLoaderThread
 * @see MobclixInstrumentation
 */
final class AdRequestRunnable extends AdLoaderThread {
	/** The adView that the request is bound to. */
	final MobclixAdView adView;
	/**
	 * Query text appended without encoding to the next built URL and then reset to "", so it
	 * affects exactly one request; because it is added as is, it must already be an encoded
	 * fragment beginning with &.
	 */
	String additionalParams;
		
	/**
	 * Instantiates a new ad request runnable.
	 * 
	 * @param adView the adView
	 * @param handler the handler
	 */
	AdRequestRunnable(MobclixAdView adView, Handler handler) {
		// The URL starts empty; run() supplies the real one through setUrl just before calling the
		// base run().
		super("", handler);
		this.adView = adView;
		additionalParams = "";
	}
	
	/**
	 * Checks if is app in the foreground.
	 * 
	 * @return is the app in the foreground.
	 */
	private boolean isAppForeground() {
		try {
			ActivityManager activityManager = (ActivityManager) adView.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			
			// getRunningAppProcesses is looked up and called reflectively, and its entries are
			// read through reflected fields rather than typed access.
			Method getRunningAppProcesses = ActivityManager.class.getMethod("getRunningAppProcesses");
			List<Object> procList = (List<Object>) getRunningAppProcesses.invoke(activityManager);

			if (procList != null) {
				String packageName = adView.getContext().getPackageName();
				// The field handles come from the first entry's class, so an empty list throws
				// here and the catch below answers true.
				Class<?> procClass =  procList.get(0).getClass();
				Field importance = procClass.getDeclaredField("importance");
				Field processName = procClass.getDeclaredField("processName");
				// IMPORTANCE_FOREGROUND is a static constant read through the same field lookup;
				// getInt on an instance still returns the static value.
				Field foreground = procClass.getDeclaredField("IMPORTANCE_FOREGROUND");

				for(Object proc : procList) {
					// Matches only a foreground process whose name equals this app's package name;
					// other apps' foreground processes are ignored.
					if (importance.getInt(proc) == foreground.getInt(proc) && ((String)processName.get(proc)).equals(packageName)) {
						return true;
					}
				}
				return false;
			} else {
				// A null process list counts as not in the foreground, so run() skips the request;
				// any exception instead counts as foreground, so an unanswerable check never
				// blocks a request.
				return false;
			}
		} catch (Exception e) {
			// something failed
			return true;
		}
	}
	
	
	/**
	 * Builds the request url.
	 * 
	 * @return String - the request url.
	 */
	private String buildRequestUrl() {
		String benchmarkId;
		// The benchmark id is passed through every start and finish call, and each call returns
		// the id the next call must use, so the sections below are started and finished in
		// matching pairs nested under the outer build_request benchmark.
		benchmarkId = adView.instrumentation.startGroup(adView.instrumentationName, MobclixInstrumentation.AD_VIEW);
		benchmarkId = adView.instrumentation.benchmarkStart(benchmarkId, "build_request");

		StringBuffer urlSb = new StringBuffer();
		StringBuffer queriesSb = new StringBuffer();
		String keywords = "";
		StringBuffer keywordsSb = new StringBuffer();
		
		try {
			Mobclix mobclix = Mobclix.getInstance();
			
			benchmarkId = adView.instrumentation.benchmarkStart(benchmarkId, "ad_feed_id_params");
			
			// The ad server address comes first, followed by p=android, so every later parameter
			// is appended with a leading &.
			urlSb.append(mobclix.getAdServer());
			urlSb.append("?p=android");
			
			// A non-empty creative id asks for that specific creative and replaces the application
			// id, size, ad code and adurl parameters entirely.
			if (adView.creativeId != null && !adView.creativeId.equals("")) {
				urlSb.append("&cr=").append(URLEncoder.encode(adView.creativeId, "UTF-8"));
			} else {
				// Without an ad code the ad is identified by application id plus size (i and s);
				// with one, only the code is sent as a.
				if (adView.adCode.equals("")) {
					urlSb.append("&i=").append(URLEncoder.encode(mobclix.getApplicationId(), "UTF-8"));
					urlSb.append("&s=").append(URLEncoder.encode(adView.size, "UTF-8"));
				} else {
					urlSb.append("&a=").append(URLEncoder.encode(adView.adCode, "UTF-8"));
				}
				
				if (adView.adUrl != null && !adView.adUrl.equals("")) {
					urlSb.append("&adurl=").append(URLEncoder.encode(adView.adUrl, "UTF-8"));
				}
			}
			
			urlSb.append("&rt=").append(URLEncoder.encode(mobclix.getPlatform(), "UTF-8"));
			urlSb.append("&rtv=").append(URLEncoder.encode(mobclix.getPlatformVersion(), "UTF-8"));
			
			benchmarkId = adView.instrumentation.benchmarkFinish(benchmarkId);
			benchmarkId = adView.instrumentation.benchmarkStart(benchmarkId, "software_env");
			
			urlSb.append("&av=").append(URLEncoder.encode(mobclix.getApplicationVersion(), "UTF-8"));
			urlSb.append("&u=").append(URLEncoder.encode(mobclix.getDeviceId(), "UTF-8"));
			urlSb.append("&andid=").append(URLEncoder.encode(mobclix.getAndroidId(), "UTF-8"));
			urlSb.append("&v=").append(URLEncoder.encode(Mobclix.getMobclixVersion()));
			urlSb.append("&ct=").append(URLEncoder.encode(mobclix.getConnectionType()));
			
			benchmarkId = adView.instrumentation.benchmarkFinish(benchmarkId);
			benchmarkId = adView.instrumentation.benchmarkStart(benchmarkId, "hardware_env");
			urlSb.append("&dm=").append(URLEncoder.encode(mobclix.getDeviceModel(), "UTF-8"));
			urlSb.append("&hwdm=").append(URLEncoder.encode(mobclix.getDeviceHardwareModel(), "UTF-8"));
			urlSb.append("&sv=").append(URLEncoder.encode(mobclix.getAndroidVersion(), "UTF-8"));
			urlSb.append("&ua=").append(URLEncoder.encode(mobclix.getUserAgent(), "UTF-8"));
			// jb is sent only while root checking is on; otherwise it is left out rather than sent
			// as 0.
			if (mobclix.isRootCheckEnabled()) {
				if (mobclix.isDeviceRooted()) {
					urlSb.append("&jb=1");
				} else {
					urlSb.append("&jb=0");
				}
			}
			
			benchmarkId = adView.instrumentation.benchmarkFinish(benchmarkId);
			benchmarkId = adView.instrumentation.benchmarkStart(benchmarkId, "ad_view_state_id_params");
			// The current count is sent and then incremented, so a view's first request sends o=0
			// and the next sends o=1.
			urlSb.append("&o=").append(adView.requestCount);
			adView.requestCount++;
			// ap=1 needs both an allowAutoplayState of 1 on the view and Mobclix allowing autoplay
			// for this size; every other combination sends ap=0.
			if (adView.allowAutoplayState == 1) {
				if (Mobclix.getInstance().isAutoplayEnabled(adView.size)) {
					urlSb.append("&ap=1");
				} else {
					urlSb.append("&ap=0");
				}
			} else {
				urlSb.append("&ap=0");
			}
			if (adView.adSpace != null && !adView.adSpace.equals("")) {
				urlSb.append("&as=").append(URLEncoder.encode(adView.adSpace));
			}
			if (adView.testMode) {
				urlSb.append("&t=1");
			}
			
			benchmarkId = adView.instrumentation.benchmarkFinish(benchmarkId);
			benchmarkId = adView.instrumentation.benchmarkStart(benchmarkId, "geo_lo");
			// The locale l is always sent, but ll is left out when getLocation returns the text
			// "null".
			if (!mobclix.getLocation().equals("null")) {
				urlSb.append("&ll=").append(URLEncoder.encode(mobclix.getLocation(), "UTF-8"));
			}
			urlSb.append("&l=").append(URLEncoder.encode(mobclix.getLocale(), "UTF-8"));
			
			benchmarkId = adView.instrumentation.benchmarkFinish(benchmarkId);
			// The carrier codes are added after the geo benchmark closes, so they fall under
			// build_request without a section of their own; each is skipped when null or the text
			// "null".
			if (mobclix.getMcc() != null && !mobclix.getMcc().equals("null")) {
				urlSb.append("&mcc=").append(URLEncoder.encode(mobclix.getMcc(), "UTF-8"));
			}
			if (mobclix.getMnc() != null && !mobclix.getMnc().equals("null")) {
				urlSb.append("&mnc=").append(URLEncoder.encode(mobclix.getMnc(), "UTF-8"));
			}
			
			benchmarkId = adView.instrumentation.benchmarkStart(benchmarkId, "keywords");
			// Non-empty keywords from non-null listeners are encoded and joined with %2C (an
			// encoded comma) after one &k=; listeners returning "cars" and "red cars" give
			// &k=cars%2Cred+cars, and a null listener or null keywords add nothing.
			for (MobclixAdViewListener listener: adView.listeners) {
				keywords = listener == null ? null : listener.keywords();
				if (keywords == null) {
					keywords = "";
				}
				if (!keywords.equals("")) {
					if (keywordsSb.length() == 0) {
						keywordsSb.append("&k=").append(URLEncoder.encode(keywords, "UTF-8"));
					} else {
						keywordsSb.append("%2C").append(URLEncoder.encode(keywords, "UTF-8"));
					}
				}
				
				// The listener's query is requested but not sent.
				if (listener != null) {
					listener.query();
				}
				if (!"".equals("")) {
					if (queriesSb.length() == 0) {
						queriesSb.append("&q=").append(URLEncoder.encode("", "UTF-8"));
					} else {
						queriesSb.append("%2B").append(URLEncoder.encode("", "UTF-8"));
					}
				}
				
			}
			if (keywordsSb.length() > 0) {
				urlSb.append(keywordsSb);
			}
			
			benchmarkId = adView.instrumentation.benchmarkFinish(benchmarkId);
			benchmarkId = adView.instrumentation.benchmarkStart(benchmarkId, "query");
			
			if (queriesSb.length() > 0) {
				urlSb.append(queriesSb);
			}
			
			benchmarkId = adView.instrumentation.benchmarkFinish(benchmarkId);
			benchmarkId = adView.instrumentation.benchmarkStart(benchmarkId, "additional_params");
			
			// The extra parameters are appended unencoded and then cleared even when empty, so
			// they apply to this request only.
			if (!additionalParams.equals("")) {
				urlSb.append(additionalParams);
			}
			
			additionalParams = "";
			
			// Each value present in the shared MobclixDemographics map is added under its own
			// query name; values are cast to String, so a value of another type throws, and the
			// catch below then returns an empty URL.
			if (MobclixDemographics.demographics != null) {
				if (MobclixDemographics.demographics.containsKey("dbd")) {
					urlSb.append("&d=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("dbd"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("dec")) {
					urlSb.append("&e=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("dec"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("den")) {
					urlSb.append("&r=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("den"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("dg")) {
					urlSb.append("&g=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("dg"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("ddg")) {
					urlSb.append("&dg=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("ddg"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("dic")) {
					urlSb.append("&m=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("dic"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("dms")) {
					urlSb.append("&x=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("dms"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("drl")) {
					urlSb.append("&j=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("drl"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("dac")) {
					urlSb.append("&c=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("dac"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("dci")) {
					urlSb.append("&ci=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("dci"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("dco")) {
					urlSb.append("&co=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("dco"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("ddc")) {
					urlSb.append("&dc=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("ddc"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("dpo")) {
 					urlSb.append("&z=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("dpo"), "UTF-8"));
				}
				if (MobclixDemographics.demographics.containsKey("drg")) {
					urlSb.append("&re=").append(URLEncoder.encode((String) MobclixDemographics.demographics.get("drg"), "UTF-8"));
				}
			}
			
			// The first finish closes additional_params and the second closes the outer
			// build_request benchmark.
			benchmarkId = adView.instrumentation.benchmarkFinish(benchmarkId);
			benchmarkId = adView.instrumentation.benchmarkFinish(benchmarkId);
			adView.instrumentation.addInfo(urlSb.toString(), "request_url", adView.instrumentationName);
					
			return urlSb.toString();
		} catch (Exception e) {
			// On any failure, the open benchmarks and the instrumentation group are closed and an
			// empty URL is returned, which run() still passes to setUrl.
			benchmarkId = adView.instrumentation.benchmarkFinish(benchmarkId);
			adView.instrumentation.benchmarkFinish(benchmarkId);
			adView.instrumentation.finishGroup(adView.instrumentationName);
			return "";
		}
	}

	final void setAdditionalParams(String addParams) {
		// A null argument is stored as "", so buildRequestUrl can compare additionalParams without
		// a null check.
		additionalParams = (addParams == null) ? "" : addParams;
	}
	
	
	/**
	 * Runs the request.
	 * <p>
	 * Before running the request, it checks if the keyguard is enabled, if the
	 * app is not in the foreground, or if it is too soon to send another request.
	 * If running, it builds the url and sends the request.
	 */
	@Override
	public final void run() {
		// Each skip path (a paused view, a keyguard-restricted screen or an app not in the
		// foreground) calls handleSkippedRequest on the view and reports failure code -777777
		// through the base class.
		if (this.adView.paused) {
			adView.handleSkippedRequest();
			notifyFailure(-777777);
		} else {
			try {
				// An exception while querying the keyguard is ignored and the remaining checks
				// continue, so an error here never blocks a request by itself.
				if ( ((KeyguardManager)adView.getContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode() ) {
					adView.handleSkippedRequest();
					notifyFailure(-777777);
					return;
				}
			} catch (Exception e) {
				
			}
			
			try {
				if (!isAppForeground()) {
					adView.handleSkippedRequest();
					notifyFailure(-777777);
					return;
				}
			} catch (Exception e) {
				
			}
			
			try {
				// If the overlay has shown an ad and still has an invalidate pending, this run
				// only asks it to redraw, and its onDraw then notifies Mobclix; no request is
				// sent. Otherwise the overlay flags are cleared before a fresh ad is requested.
				if (adView.overlay != null) {
					if (adView.overlay.isAdShown() && adView.overlay.isInvalidateRequested()) {
						adView.overlay.postInvalidate();
						return;
					} else {
						adView.overlay.reset();	
					}
				}
			} catch (Exception e) {
				
			}
		
			// So the ad doesn't refresh too much.
			if (System.currentTimeMillis() >= adView.lastRequestTime + 5000) {
				// A run 3 seconds after the last request does nothing, not even a failure notice.
				// AdResponseHandler resets lastRequestTime to 0 after a failed load so the next
				// run is not held back. The time is stamped before the URL is built, so a failed
				// build still starts the 5 second gap.
				adView.lastRequestTime = System.currentTimeMillis();
				setUrl(buildRequestUrl());
				// The base AdLoaderThread run performs the request with the URL just set.
				super.run();
			}
		}
	}
}

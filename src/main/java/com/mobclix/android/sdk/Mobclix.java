/*
 * Holds one process-wide instance. onCreate stores the application context, reads the app id and
 * server from manifest meta-data, and starts a background fetch of a settings JSON whose per-size
 * objects later answer isEnabled, getRefreshTime and the other size queries. Callers poll
 * getInitializationState until it leaves 0, because settings is null until the fetch ends. The
 * remaining getters gather device, network and locale facts for ad requests, and all of them need
 * onCreate to have set the context first.
 */
package com.mobclix.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The SDK's state for the whole app: the settings from the manifest and the per-size ad settings
 * fetched from the ad server, and what the device tells of itself for ad requests.
 */
public final class Mobclix {
	private static final Mobclix instance = new Mobclix();
	private Context context;
	private String applicationId;
	private String server;
	/** 0 while the settings load, 1 once read, -1 after a failed fetch. */
	private volatile int initializationState = 0;
	/**
	 * Written by the fetch thread and read by ad views on other threads; it is assigned before
	 * initializationState, so a reader that sees 1 also sees the parsed object.
	 */
	private volatile JSONObject settings;
	/**
	 * Only ever rises and is never reset, so it totals impressions across all banners since the
	 * process started.
	 */
	int impressions = 0;

	private Mobclix() {
	}

	public static Mobclix getInstance() {
		return instance;
	}

	/**
	 * Reads the manifest's meta-data and starts fetching the ad settings in the background.
	 */
	public static void onCreate(Activity activity) {
		final Mobclix mobclix = getInstance();
		// The application context outlives the activity, so keeping it in the singleton does not
		// hold the activity alive.
		mobclix.context = activity.getApplicationContext();
		// With no meta-data at all, metaData is null and the NullPointerException is caught below,
		// leaving applicationId and server null; a single missing key only leaves that one field
		// null.
		try {
			Bundle meta = mobclix.context.getPackageManager().getApplicationInfo(
					mobclix.context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			mobclix.applicationId = meta.getString("com.mobclix.APPLICATION_ID");
			mobclix.server = meta.getString("com.mobclix.SERVER");
		} catch (Exception e) {
			Log.e("Mobclix", "No Mobclix settings in the manifest", e);
		}
		// Reset before the thread starts, so a second onCreate makes callers wait for the new
		// fetch instead of reading the old result.
		mobclix.initializationState = 0;
		new Thread(new Runnable() {
			public void run() {
				mobclix.fetchSettings();
			}
		}).start();
	}

	private void fetchSettings() {
		try {
			// For an id "my app" this asks server + "/settings?p=android&i=my+app"; a null
			// applicationId makes URLEncoder.encode throw, and the state becomes -1.
			String body = AdLoaderThread.get(server + "/settings?p=android&i="
					+ URLEncoder.encode(applicationId, "UTF-8"));
			settings = new JSONObject(body);
			initializationState = 1;
		} catch (Exception e) {
			Log.e("Mobclix", "Cannot read the ad settings", e);
			// Cleared so size queries fall back to their defaults rather than to an earlier
			// fetch's values.
			settings = null;
			initializationState = -1;
		}
	}

	final int getInitializationState() {
		return initializationState;
	}

	private JSONObject sizeSettings(String size) {
		// Copied into a local so a concurrent fetch cannot swap the object between the null check
		// and the lookup.
		JSONObject all = settings;
		JSONObject sizeSettings = all == null ? null : all.optJSONObject(size);
		// An empty object makes every opt lookup return its default, so an unknown size or missing
		// settings reads as disabled, no autoplay and refresh 0; with {"320x50": {"enabled": true,
		// "refresh": 30000}}, isEnabled("320x50") is true and getRefreshTime gives 30000.
		return sizeSettings == null ? new JSONObject() : sizeSettings;
	}

	final boolean isEnabled(String size) {
		return sizeSettings(size).optBoolean("enabled");
	}

	final boolean shouldAutoplay(String size) {
		return sizeSettings(size).optBoolean("autoplay");
	}

	final boolean isAutoplayEnabled(String size) {
		return shouldAutoplay(size);
	}

	final boolean getSizeSetting(String size) {
		return sizeSettings(size).optBoolean("size_setting");
	}

	final long getRefreshTime(String size) {
		return sizeSettings(size).optLong("refresh");
	}

	final boolean isRootCheckEnabled() {
		JSONObject all = settings;
		return all != null && all.optBoolean("root_check");
	}

	final String getAdServer() {
		return server + "/ad";
	}

	final String getApplicationId() {
		return applicationId;
	}

	final String getPlatform() {
		return "android";
	}

	final String getPlatformVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	final String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	final String getApplicationVersion() throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	final String getDeviceId() {
		return String.valueOf(Build.SERIAL);
	}

	final String getAndroidId() {
		// String.valueOf turns a null id into the four-letter string "null" rather than a null
		// reference.
		return String.valueOf(Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID));
	}

	static String getMobclixVersion() {
		return "1.0";
	}

	final String getConnectionType() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network this is "none"; otherwise the type name lowercased in a fixed
		// locale, so "WIFI" becomes "wifi" on any device language.
		return info == null ? "none" : String.valueOf(info.getTypeName()).toLowerCase(Locale.US);
	}

	final String getDeviceModel() {
		return Build.MODEL;
	}

	final String getDeviceHardwareModel() {
		return Build.DEVICE;
	}

	final String getUserAgent() {
		return System.getProperty("http.agent", "");
	}

	final boolean isDeviceRooted() {
		// Only the presence of an su binary at one of these two paths counts as rooted.
		return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
	}

	/** The last known location as "lat,lon", or the string "null". */
	final String getLocation() {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// getProviders(true) lists only enabled providers; the first one with a cached fix
			// wins, and if none has one the string "null" is returned.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null) {
					return l.getLatitude() + "," + l.getLongitude();
				}
			}
		} catch (Exception e) {
			// No permission for the location.
		}
		return "null";
	}

	final String getLocale() {
		return Locale.getDefault().toString();
	}

	private String getNetworkOperator() {
		String operator = ((TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE)).getNetworkOperator();
		// Fewer than four characters cannot hold a three-digit MCC plus an MNC, so such values
		// read as null for both getters.
		return operator == null || operator.length() < 4 ? null : operator;
	}

	final String getMcc() {
		String operator = getNetworkOperator();
		// For an operator "310260" the MCC is "310", and getMnc returns the rest, "260".
		return operator == null ? null : operator.substring(0, 3);
	}

	final String getMnc() {
		String operator = getNetworkOperator();
		return operator == null ? null : operator.substring(3);
	}

	/** An ad on screen has been drawn: one impression. */
	final synchronized void onOverlayDrawn() {
		impressions++;
		Log.i("Mobclix", "Ad impression " + impressions);
	}
}

/*
 * Stand-in for the Chartboost SDK: it caches nothing, reports no ad found to the delegate, has no
 * interstitial to show and never handles the back button.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

public class Chartboost {

	private static volatile ChartboostDelegate delegate;

	private Chartboost() {
	}

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
	}

	public static void setLoggingLevel(CBLogging.Level level) {
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static boolean onBackPressed() {
		return false;
	}

	public static void setDelegate(ChartboostDelegate d) {
		delegate = d;
	}

	public static boolean hasInterstitial(String location) {
		return false;
	}

	/**
	 * Never asks the delegate's shouldRequestInterstitial first, unlike Chartboost, which consults
	 * it before requesting; here every call fails.
	 */
	public static void cacheInterstitial(final String location) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ChartboostDelegate d = delegate;
				if (d != null) {
					d.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
				}
			}
		});
	}

	public static void showInterstitial(String location) {
	}
}

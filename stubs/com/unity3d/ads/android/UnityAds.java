/*
 * Stand-in for the Unity Ads (Applifier) SDK. It fetches nothing: init reports a failed fetch to
 * the listener later on the main looper, no ad can be shown, and show() shows nothing.
 */
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

	private UnityAds() {
	}

	public static void init(Activity activity, String gameId, final IUnityAdsListener listener) {
		System.out.println("UnityAds init " + gameId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onFetchFailed();
			}
		});
	}

	public static void setTestMode(boolean testMode) {
	}

	public static void setDebugMode(boolean debugMode) {
	}

	public static void changeActivity(Activity activity) {
	}

	public static boolean canShowAds() {
		return false;
	}

	public static void setZone(String zoneId) {
	}

	public static boolean show() {
		return false;
	}
}

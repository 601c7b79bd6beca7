/*
 * Stand-in for the postitial SDK's entry point. init makes the process's one ad service, which
 * getPostitialAds returns (null before init); that service loads nothing (see PostitialAds).
 */
package com.WelreNex.postitial;

import android.app.Application;
import android.content.Context;

public class Postitial {

	private static PostitialAds ads;

	private Postitial() {
	}

	public static synchronized void init(Application application) {
		if (ads == null) {
			ads = new PostitialAds();
		}
	}

	public static synchronized PostitialAds getPostitialAds(Context context) {
		return ads;
	}
}

/*
 * Supplies the ad stack with what the game owns: a private preferences file under the callback's
 * preferences name, the ad manager's interstitial, and whether offers are used, read from the game
 * activity's settings.
 */
package com.ixtenix.bubbleshooterbattle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.unity.ads.UnityAdManager;
import com.ixtenix.unity.ads.UnityAdManagerCallback;

/**
 * The game's side of the ad stack.
 */
public class BBAdManagerCallback extends UnityAdManagerCallback {

	public BBAdManagerCallback(Activity activity, UnityAdManager adManager) {
		super(activity, adManager);
	}

	@Override
	public SharedPreferences getPreferences() {
		return activity.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
	}

	@Override
	public Interstitial getInterstitial() {
		return mttAdManager.getInterstitial();
	}

	@Override
	public boolean useOffers() {
		// The cast assumes the activity is the game activity; any other activity throws a
		// ClassCastException here.
		return ((BubbleBattleNativeActivity) activity).getSettings().useOffers();
	}
}

/*
 * Declares the small listener interfaces and the AdManagerCallback contract that connect the ad
 * stack to the app that hosts it. The host implements AdManagerCallback to hand over its activity,
 * preferences and W3i session manager, to pause, resume and redraw around ads, and to receive
 * loaded, shown and points events. Its listener and intercept parameters are written as the
 * same-named types nested in AdManager, not as the interfaces declared in this class.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.offers.OfferProvider;

import java.util.Set;

/**
 * The interfaces between the ad stack and the app that hosts it.
 */
public class AdInterfaces {

	public interface AdLabelListener {
		void adLabelHeightChanged(int offset);
	}

	public interface FloaterListener {
		void floaterShown();

		void floaterHidden();
	}

	public interface OnBackPressedListener {
		boolean onBackPressed();
	}

	public interface OnWindowFocusChangedListener {
		void onWindowFocusChanged(boolean hasFocus);
	}

	/**
	 * Declares no methods, so an implementation only tags an object by its type.
	 */
	public interface FindContentIntercept {
	}

	/**
	 * Also declares no methods; it only tags an object by its type.
	 */
	public interface StartActivityIntercept {
	}

	/** What the ad stack asks of the app that hosts it. */
	public interface AdManagerCallback {
		Activity getActivity();

		boolean isInDebugMode();

		boolean shouldStartAdsImmediately();

		void softResume();

		void softPause();

		boolean isAppSoftPaused();

		void removeOtherViews();

		void houseAdClicked();

		void incMenuDisabled();

		void decMenuDisabled();

		String getAppName();

		void logEvent(String event, Object... params);

		/**
		 * Back-press listeners can be set, or added and removed; the contract leaves to the host
		 * how the set listener and the added ones combine.
		 */
		void setOnBackPressedListener(AdManager.OnBackPressedListener listener);

		void addOnBackPressedListener(AdManager.OnBackPressedListener listener);

		void removeOnBackPressedListener(AdManager.OnBackPressedListener listener);

		boolean ignoreInterstitialLoadInterval();

		boolean canShowInterstitial();

		void interstitialLoaded();

		boolean isRecording();

		void interstitialShown();

		void stopDrawing();

		void startDrawing();

		void setupBackground(boolean isFreeze);

		boolean canShowPremium();

		boolean isFloater(Set<String> keywords);

		boolean positionInKeywords(String position, Set<String> keywords);

		void premiumShown();

		int getFloaterID();

		int getPremiumID();

		int getExchangeRate(String requestedID);

		/**
		 * Points arrive through three separate calls, each naming its source: a clip provider
		 * here, an offer provider next, and a plain string key in gotMiscPoints.
		 */
		void gotClipPoints(ClipProvider clipProvider, int amount);

		void gotPoints(OfferProvider offerProvider, int points);

		void clipLoaded();

		String getSharedPreferencesName();

		String getUserAgent();

		W3iSessionManager getW3iSessionManager();

		AdManager getAdManager();

		boolean wardrobeItemExists(String itemId);

		void forceGridCheck();

		String getPreferencesName();

		void addOnWindowFocusChangedListener(AdManager.OnWindowFocusChangedListener listener);

		void removeOnWindowFocusChangedListener(AdManager.OnWindowFocusChangedListener listener);

		void addStartActivityIntercept(AdManager.StartActivityIntercept intercept);

		void removeStartActivityIntercept(AdManager.StartActivityIntercept intercept);

		void addFindContentIntercept(AdManager.FindContentIntercept intercept);

		void removeFindContentIntercept(AdManager.FindContentIntercept intercept);

		void gotMiscPoints(String key, int points);

		SharedPreferences getPreferences();

		Interstitial getInterstitial();

		boolean useOffers();
	}
}

/*
 * Keeps one interstitial ad object for the whole process and acts as its only SDK listener,
 * sending each callback either to a rewarded-video listener or to a default interstitial listener.
 * The choice depends on whether the ad string's site id matches the configured rewarded-video site
 * id. Callbacks that carry no ad string reuse the one stored by the latest receive callback, and
 * the close callback also finishes the ad activity recorded by the launch callbacks.
 */
package com.ixtenix.talkingfriends;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;

public class AdMarvelManager implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

	private static final AdMarvelManager instance = new AdMarvelManager();
	private AdManager.AdManagerCallback adManagerCallback;

	private AdMarvelInterstitialAds interstitialAds;
	private AdMarvelInterstitialAds.AdMarvelInterstitialAdListener defaultListener;
	private AdMarvelInterstitialAds.AdMarvelInterstitialAdListener rewardedVideoListener;

	private AdMarvelActivity adMarvelActivity = null;
	private AdMarvelVideoActivity adMarvelVideoActivity = null;

	private AdMarvelUtils.SDKAdNetwork adNetwork;
	private String currentAdString;
	private AdMarvelAd currentAd;

	private AdMarvelManager() {
	}

	public static AdMarvelManager getInstance() {
		return instance;
	}

	/**
	 * Only the first call builds the ad object, registers this instance and keeps the callback;
	 * later calls change nothing, even with a different callback. Routing reads the stored
	 * callback, so init must run before any ad event.
	 */
	public synchronized void init(AdManager.AdManagerCallback adManagerCallback) {
		if (interstitialAds == null) {
			interstitialAds = new AdMarvelInterstitialAds(adManagerCallback
					.getActivity().getApplicationContext(), 0x0, 7499117,
					0xff00, 0);

			AdMarvelUtils.enableLogging(adManagerCallback.isInDebugMode());
			AdMarvelInterstitialAds.setListener(this);
			this.adManagerCallback = adManagerCallback;
		}

	}

	public void setInterstitialListener(
			AdMarvelInterstitialAds.AdMarvelInterstitialAdListener listener) {
		defaultListener = listener;
	}

	public void setRewardedVideoListener(
			AdMarvelInterstitialAds.AdMarvelInterstitialAdListener listener) {
		rewardedVideoListener = listener;
	}

	// The ad string carries the site id as its second "|"-separated part.
	private boolean isRewardedVideo(String adResponse) {
		// Test mode picks the test site id, so the same ad string can be routed differently in
		// test and live runs.
		String siteId = adManagerCallback.getAdManager().runAdsInTestMode() ? AdParams.AdMarvel.testRewardedVideoSiteId
				: AdParams.AdMarvel.rewardedVideoSiteId;
		String adSiteId = null;

		try {
			// Example: "a|123|b" gives "123". A string with no "|" gives a one-element array, and
			// a null string throws; both exceptions leave adSiteId null, so the ad goes to the
			// default listener.
			adSiteId = adResponse.split("\\|")[1];
		} catch (Exception e) {

		}

		// With no rewarded-video site id set, no ad counts as rewarded.
		return siteId != null && siteId.equals(adSiteId);
	}

	@Override
	public void onRequestInterstitialAd() {
		// Before any ad has been received currentAdString is null, so requests go to the default
		// listener.
		if (isRewardedVideo(currentAdString)) {
			if (rewardedVideoListener != null) {
				rewardedVideoListener.onRequestInterstitialAd();
			}
		} else if (defaultListener != null) {
			defaultListener.onRequestInterstitialAd();
		}
	}

	@Override
	public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, String adString,
			AdMarvelAd ad) {
		// Saved before dispatch so that later close, click and display callbacks are routed the
		// same way as this ad.
		this.adNetwork = adNetwork;
		this.currentAdString = adString;
		currentAd = ad;
		if (isRewardedVideo(adString)) {
			if (rewardedVideoListener != null) {
				rewardedVideoListener.onReceiveInterstitialAd(adNetwork,
						adString, ad);
			}
		} else if (defaultListener != null) {
			defaultListener.onReceiveInterstitialAd(adNetwork, adString, ad);
		}
	}

	@Override
	public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork,
			String adString, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
		if (isRewardedVideo(adString)) {
			if (rewardedVideoListener != null) {
				rewardedVideoListener.onFailedToReceiveInterstitialAd(
						adNetwork, adString, errorCode, errorReason);
			}
		} else if (defaultListener != null) {
			defaultListener.onFailedToReceiveInterstitialAd(adNetwork, adString,
					errorCode, errorReason);
		}
	}

	@Override
	public void onCloseInterstitialAd() {
		// The plain ad activity is checked first, and only one of the two is finished per close.
		// Its reference is dropped so a later close does not finish it again.
		if (adMarvelActivity != null) {
			adMarvelActivity.finish();
			adMarvelActivity = null;
		} else if (adMarvelVideoActivity != null) {
			adMarvelVideoActivity.finish();
			adMarvelVideoActivity = null;
		}

		if (isRewardedVideo(currentAdString)) {
			if (rewardedVideoListener != null) {
				rewardedVideoListener.onCloseInterstitialAd();
			}
		} else if (defaultListener != null) {
			defaultListener.onCloseInterstitialAd();
		}
	}

	@Override
	public void onAdmarvelActivityLaunched(AdMarvelActivity admarvelActivity) {
		adMarvelActivity = admarvelActivity;
	}

	@Override
	public void onAdMarvelVideoActivityLaunched(
			AdMarvelVideoActivity admarvelVideoActivity) {
		adMarvelVideoActivity = admarvelVideoActivity;
	}

	@Override
	public void onClickInterstitialAd(String clickUrl) {
		if (isRewardedVideo(currentAdString)) {
			if (rewardedVideoListener != null) {
				rewardedVideoListener.onClickInterstitialAd(clickUrl);
			}
		} else if (defaultListener != null) {
			defaultListener.onClickInterstitialAd(clickUrl);
		}
	}

	@Override
	public void onInterstitialDisplayed() {
		if (isRewardedVideo(currentAdString)) {
			if (rewardedVideoListener != null) {
				rewardedVideoListener.onInterstitialDisplayed();
			}
		} else if (defaultListener != null) {
			defaultListener.onInterstitialDisplayed();
		}
	}

}

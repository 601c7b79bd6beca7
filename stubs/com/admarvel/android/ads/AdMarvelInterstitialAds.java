/*
 * Stand-in for the AdMarvel SDK's interstitials: it loads nothing, reports no fill to the static
 * listener, never reports a reward and shows nothing.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class AdMarvelInterstitialAds {

	public interface AdMarvelInterstitialAdListener {
		void onRequestInterstitialAd();

		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, String siteId, AdMarvelAd ad);

		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, String siteId, int errorCode,
				AdMarvelUtils.ErrorReason errorReason);

		void onCloseInterstitialAd();

		void onAdmarvelActivityLaunched(AdMarvelActivity activity);

		void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);

		void onClickInterstitialAd(String clickUrl);

		void onInterstitialDisplayed();
	}

	private static AdMarvelInterstitialAdListener listener;

	public AdMarvelInterstitialAds(Context context, int a, int b, int c, int d) {
	}

	public static void setListener(AdMarvelInterstitialAdListener l) {
		listener = l;
	}

	public static void setRewardListener(AdMarvelRewardListener l) {
	}

	public void requestNewInterstitialAd(Activity activity, Map<String, Object> targetParams, String partnerId,
			final String siteId) {
		// Makes no request: it always reports NO_AD_FOUND with code 0 to the static listener on
		// the main looper, whereas the SDK asks its server for an ad.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdMarvelInterstitialAdListener l = listener;
				if (l != null) {
					l.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, siteId, 0,
							AdMarvelUtils.ErrorReason.NO_AD_FOUND);
				}
			}
		});
	}

	public void requestRewardInterstitial(Activity activity, Map<String, Object> targetParams, String partnerId,
			String siteId, String userId) {
	}

	public boolean displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork adNetwork, String siteId,
			AdMarvelAd ad) {
		return false;
	}
}

/*
 * Stand-in for the MoPub SDK's interstitial: it loads nothing, each load reports no fill to its
 * listener later on the main looper, and it is never ready to show.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {

	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Activity activity;
	private final String adUnitId;
	private InterstitialAdListener listener;
	private String keywords;
	private boolean facebookSupported = true;
	private boolean destroyed;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void setFacebookSupported(boolean supported) {
		facebookSupported = supported;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void load() {
		System.out.println("MoPubInterstitial load " + adUnitId);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				InterstitialAdListener l = listener;
				if (!destroyed && l != null) {
					l.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
				}
			}
		});
	}

	public boolean isReady() {
		return false;
	}

	public boolean show() {
		return false;
	}

	/* A destroyed interstitial reports nothing more. */
	public void destroy() {
		destroyed = true;
		listener = null;
	}
}

package com.ixtenix.unity.o7interstitial;

/**
 * Told when an O7 interstitial has finished preloading.
 */
public interface O7InterstitialLoadedCallback {
	public void onInterstitialLoaded(O7InterstitialData data);
}

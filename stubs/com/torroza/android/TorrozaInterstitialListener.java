/* Stand-in for the Torroza SDK's interstitial listener: the callbacks a Torroza interstitial reports. */
package com.torroza.android;

public interface TorrozaInterstitialListener {
	void onInterstitialReceived(TorrozaInterstitial interstitial);

	void onInterstitialFailedToReceive(TorrozaInterstitial interstitial);

	void onInterstitialDisplay(TorrozaInterstitial interstitial);

	void onInterstitialDismiss(TorrozaInterstitial interstitial);

	void onInterstitialClicked(TorrozaInterstitial interstitial);

	void onInterstitialCompleted(TorrozaInterstitial interstitial);
}

/* Stand-in for the Torroza SDK's banner listener: the callbacks a Torroza banner view reports. */
package com.torroza.android;

public interface TorrozaAdViewListener {
	void onReceiveAd(TorrozaAdView view);

	void onFailedToReceiveAd(TorrozaAdView view);

	void onPresentScreen(TorrozaAdView view);

	void onDismissScreen(TorrozaAdView view);

	void onResize(TorrozaAdView view, int width, int height);

	void onResizeClosed(TorrozaAdView view);
}

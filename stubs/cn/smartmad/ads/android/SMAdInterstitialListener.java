/* Stand-in for the SmartMad SDK's interstitial listener: the callbacks a SmartMad interstitial reports. */
package cn.smartmad.ads.android;

public interface SMAdInterstitialListener {
	void onAttachedToScreen(SMAdInterstitial ad);

	void onClickAd();

	void onDetachedFromScreen(SMAdInterstitial ad);

	void onFailedToReceiveAd(SMAdInterstitial ad, SMRequestEventCode errCode);

	void onLeaveApplication(SMAdInterstitial ad);

	void onReceiveAd(SMAdInterstitial ad);
}

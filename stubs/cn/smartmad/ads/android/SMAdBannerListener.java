/* Stand-in for the SmartMad SDK's banner listener: the callbacks a SmartMad banner view reports. */
package cn.smartmad.ads.android;

public interface SMAdBannerListener {
	void onAppResumeFromAd(SMAdBannerView adView);

	void onAppSuspendForAd(SMAdBannerView adView);

	void onAttachedToScreen(SMAdBannerView adView, SMRequestEventCode reasonCode);

	void onClickedAd();

	void onClosedAdExpand(SMAdBannerView adView);

	void onDetachedFromScreen(SMAdBannerView adView);

	void onExpandedAd(SMAdBannerView adView);

	void onFailedToReceiveAd(SMAdBannerView adView, SMRequestEventCode errorCode);

	void onLeaveApplication(SMAdBannerView adView);

	void onReceivedAd(SMAdBannerView adView);
}

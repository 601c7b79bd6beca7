/* Stand-in for the AppSponsor SDK's popup ad listener; the stand-in SDK only ever reports load failures. */
package com.appsponsor.appsponsorsdk;

public interface PopupAdListener {

	enum DisappearReason {
	}

	void popoverDidFailToLoadWithError(Exception exception);

	void didCacheInterstitial();

	void willAppear();

	void willDisappear(DisappearReason reason);

	void onRewardedAdFinished();
}

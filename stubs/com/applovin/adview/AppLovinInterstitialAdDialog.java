/* Stand-in for the AppLovin SDK's interstitial dialog: it shows nothing, so its listeners are never called. */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {

	AppLovinInterstitialAdDialog() {
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
	}

	public void setAdClickListener(AppLovinAdClickListener listener) {
	}

	public void showAndRender(AppLovinAd ad) {
	}
}

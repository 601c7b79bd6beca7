/* Stand-in for the AppLovin SDK's display listener; the stand-in SDK never shows an ad, so never calls it. */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
	void adDisplayed(AppLovinAd ad);

	void adHidden(AppLovinAd ad);
}

/* Stand-in for the AppLovin SDK's load listener; the stand-in SDK only ever reports failures. */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
	void adReceived(AppLovinAd ad);

	void failedToReceiveAd(int errorCode);
}

/* Stand-in for the AppLovin SDK's click listener; the stand-in SDK never calls it. */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
	void adClicked(AppLovinAd ad);
}

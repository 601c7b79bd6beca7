/* Stand-in for the mopub-based SDK's ad display: something that shows the ad when the ad activity is visible. */
package com.WelreNex.mopub.sdk;

public interface AdDisplay {
	void show();
}

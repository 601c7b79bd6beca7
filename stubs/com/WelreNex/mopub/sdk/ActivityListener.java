/* Stand-in for the mopub-based SDK's listener of the ad activities: told when an ad is shown and when it is closed. */
package com.WelreNex.mopub.sdk;

import android.app.Activity;

public interface ActivityListener {
	void onAdShown(Activity activity);

	void onAdClosed(Activity activity);
}

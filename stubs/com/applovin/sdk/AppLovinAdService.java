/* Stand-in for the AppLovin SDK's ad service: it loads nothing and reports no fill (204) to the listener. */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {

	public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.failedToReceiveAd(204);
				}
			}
		});
	}
}

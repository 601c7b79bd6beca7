/*
 * Stand-in for the postitial SDK's ad service. There is no postitial ad server: a prefetch loads
 * nothing and reports the failure to its listener later on the main looper, no ad is ever ready,
 * and showing shows nothing. It holds the configuration the SDK's ad activities read, empty until
 * someone registers listeners or display factories into it.
 */
package com.WelreNex.postitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.WelreNex.mopub.sdk.ActivityConfig;

public class PostitialAds {

	/** Told on the main looper whether a prefetch retrieved an ad. */
	public interface Listener {
		void onAdRetrieved();

		void onAdFailed();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ActivityConfig activityConfig = new ActivityConfig();

	PostitialAds() {
	}

	public void prefetch(final Listener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAdFailed();
			}
		});
	}

	public boolean isAdReady() {
		return false;
	}

	public boolean show(Activity activity) {
		return false;
	}

	public ActivityConfig getActivityConfig() {
		return activityConfig;
	}
}

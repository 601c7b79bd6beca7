package com.ixtenix.talkingfriends.ad.postitial;

import android.app.Activity;
import android.app.Application;

import com.WelreNex.postitial.Postitial;
import com.WelreNex.postitial.PostitialAds;

/**
 * Shows a postitial, a full-screen ad as the user leaves the app, through the postitial SDK: one
 * ad is prefetched ahead, shown when the app goes to the background if the callback allows it,
 * and the next one is prefetched on resume. Called on the UI thread, where the SDK answers too.
 */
public class O7Postitial {

	/** When set, quitting the game sends the user to the home screen instead of exiting. */
	public static boolean beAndroidCompliant = false;

	private static PostitialCallback callback;
	private static boolean initialised;
	private static boolean fetching;

	private O7Postitial() {
	}

	public static void setupCallback(PostitialCallback postitialCallback) {
		callback = postitialCallback;
	}

	/** Initialises the SDK once per process. */
	public static void init(Application application) {
		if (!initialised) {
			Postitial.init(application);
			initialised = true;
		}
	}

	public static void setup(Activity activity) {
		prefetch(activity);
	}

	public static void onResume(Activity activity) {
		prefetch(activity);
	}

	/** The app leaves the foreground: shows the retrieved ad if the callback allows it. */
	public static void onPause(Activity activity) {
		PostitialAds ads = initialised ? Postitial.getPostitialAds(activity) : null;
		if (ads == null || callback == null || !ads.isAdReady() || !callback.canShowPostitial()) {
			return;
		}
		if (ads.show(activity)) {
			callback.postitialShown();
		}
	}

	/** Asks for an ad unless one is ready or already being fetched. */
	private static void prefetch(Activity activity) {
		PostitialAds ads = initialised ? Postitial.getPostitialAds(activity) : null;
		if (ads == null || fetching || ads.isAdReady()) {
			return;
		}
		fetching = true;
		ads.prefetch(new PostitialAds.Listener() {
			@Override
			public void onAdRetrieved() {
				fetching = false;
				if (callback != null) {
					callback.postitialRetrieved();
				}
			}

			@Override
			public void onAdFailed() {
				fetching = false;
			}
		});
	}
}

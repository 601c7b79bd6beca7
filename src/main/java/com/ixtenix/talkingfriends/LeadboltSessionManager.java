/*
 * Holds the app-wide tracker session and one shared module listener that splits tracker callbacks
 * between a video-clip listener and an interstitial listener. Callbacks whose location equals the
 * configured video position go to the clip listener, and all others go to the interstitial
 * listener. Media-finished callbacks carry no location and go only to the clip listener. Either
 * target may be null, in which case the callback is dropped.
 */
package com.ixtenix.talkingfriends;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;

public class LeadboltSessionManager {

	private static boolean initialized = false;

	private static AppModuleListener interstitialListener;
	private static AppModuleListener clipListener;

	/**
	 * Built once as a constant, so init can give the tracker the same instance on every call.
	 */
	private static final AppModuleListener moduleListener = new AppModuleListener() {
		@Override
		public final void onModuleCached(String location) {
			if (AdParams.LeadBolt.videoPosition.equals(location)) {
				if (clipListener != null) {

					clipListener.onModuleCached(location);
				}
			} else {
				if (interstitialListener != null) {
					interstitialListener.onModuleCached(location);
				}
			}
		}

		@Override
		public final void onModuleClicked(String location) {
			if (AdParams.LeadBolt.videoPosition.equals(location)) {
				if (clipListener != null) {
					clipListener.onModuleClicked(location);
				}
			} else {
				if (interstitialListener != null) {
					interstitialListener.onModuleClicked(location);
				}
			}
		}

		@Override
		public final void onModuleClosed(String location) {
			if (AdParams.LeadBolt.videoPosition.equals(location)) {
				if (clipListener != null) {
					clipListener.onModuleClosed(location);
				}
			} else {
				if (interstitialListener != null) {
					interstitialListener.onModuleClosed(location);
				}
			}
		}

		@Override
		public final void onModuleFailed(String location, String failReason,
				boolean isOnline) {
			if (AdParams.LeadBolt.videoPosition.equals(location)) {
				if (clipListener != null) {
					clipListener.onModuleFailed(location, failReason, isOnline);
				}
			} else {
				if (interstitialListener != null) {
					interstitialListener.onModuleFailed(location, failReason,
							isOnline);
				}
			}
		}

		@Override
		public final void onModuleLoaded(String location) {
			if (AdParams.LeadBolt.videoPosition.equals(location)) {
				if (clipListener != null) {
					clipListener.onModuleLoaded(location);
				}
			} else {
				if (interstitialListener != null) {
					interstitialListener.onModuleLoaded(location);
				}
			}
		}

		@Override
		public final void onMediaFinished(boolean completed) {
			if (clipListener != null) {
				clipListener.onMediaFinished(completed);
			}
		}

	};

	/**
	 * The session starts only once per process, with the test or live app id chosen by the ad
	 * manager's test mode; the module listener is installed again on every call.
	 */
	public synchronized static void init(
			AdManager.AdManagerCallback adManagerCallback) {
		if (!initialized) {
			AppTracker.startSession(adManagerCallback.getActivity()
					.getApplicationContext(),
					adManagerCallback.getAdManager().runAdsInTestMode() ? AdParams.LeadBolt.testAppID
							: AdParams.LeadBolt.appID);

			initialized = true;
		}

		AppTracker.setModuleListener(moduleListener);
	}

	/**
	 * Setters may run before or after init, since the shared listener reads these fields on each
	 * callback.
	 */
	public static synchronized void setClipListener(AppModuleListener listener) {
		LeadboltSessionManager.clipListener = listener;
	}

	public static synchronized void setInterstitialListener(
			AppModuleListener listener) {
		LeadboltSessionManager.interstitialListener = listener;
	}

}

/*
 * Serves incentivized video clips through the Vungle publisher SDK. setup initialises the SDK
 * once, tags views with a user ID and registers this object for events. waitForAd polls
 * isAdPlayable and caches the answer in adReady, and showAd consumes it and starts playback behind
 * a loading dialog. The dialog is hidden in onAdStart. onVideoView grants points for completed
 * views and disables the provider after an empty view.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;
import android.text.TextUtils;

import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleClips extends ClipProvider implements EventListener {
	
	private final static String TAG = VungleClips.class.getName();
	
	private VunglePub		vunglePub;
	private int	setupCount;
	/**
	 * Net count of onResume minus onPause calls, kept so that setup can replay a resume that
	 * happened before vunglePub existed.
	 */
	private int	resumeCount;	
	
	
	@Override
	public final String getName() {
		return "VungleClips";
	}

	@Override
	public final String getIapId() {
		return "VungleClips";
	}
	
	
	@Override
	public final String getKey() {
		return "vungle-clips";
	}
	
	
	@Override
	public final synchronized boolean showAd() {
		
		boolean showed = false;
		
		if (adReady) {
											
			adReady = false;
			
			// adReady has already been cleared, so if the SDK says no video is playable, nothing
			// is shown and waitForAd must run again.
			if (vunglePub.isAdPlayable()) {
				
				// This dialog stays up until onAdStart hides it.
				manager.showLoadingDialog();
				
				vunglePub.playAd();
				
				showed = true;
			}
		}
		
		return showed;
	}
	
	
	@Override
	public synchronized void setup() {
		
		// Runs only on the first call. If info.canUse is false, vunglePub stays null and later
		// calls do not retry, so waitForAd returns false and the lifecycle methods skip the SDK.
		if (setupCount++ <= 0) {
			
			final O7AdInfo info = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
			
			if (info.canUse) {
			
				vunglePub = VunglePub.getInstance();
				
				// The app ID comes from testAppID in test mode, otherwise from
				// AdParams.Vungle.appID when it is non-empty, otherwise from the package name.
				vunglePub.init(AdManager.getAdManagerCallback().getActivity(),
						OfferProvider.isInTestMode()
						? AdParams.Vungle.testAppID
						: !TextUtils.isEmpty(AdParams.Vungle.appID)
							? AdParams.Vungle.appID
							: AdManager.getAdManagerCallback().getActivity().getPackageName());
				
				final AdConfig gc = vunglePub.getGlobalAdConfig();
				gc.setIncentivized(true);
		        // Falls back to getUid when the ad info carries no ID.
		        gc.setIncentivizedUserId(info.ID != null ? info.ID : getUid());
				
		        vunglePub.setEventListeners(this);
		        
		        super.setup();
		        
		        // For example, if the activity resumed once before setup ran, resumeCount is 1 and
		        // the SDK gets the onResume it missed.
		        if (resumeCount != 0) {
		        	vunglePub.onResume();
		        }
			}
		}
	}
	
	
	@Override
	public synchronized void onResume() {
		
		// The count changes even while vunglePub is null, so that setup can catch up later.
		resumeCount++;
		
		if (vunglePub != null) {
			vunglePub.onResume();
		}
	}
	
	
	@Override
	public synchronized void onPause() {
		
		resumeCount--;
		
		if (vunglePub != null) {
			vunglePub.onPause();
		}
	}
	
	
	@Override
	public final boolean waitForAd() {
		
		if (checkPointsOnLoad) {
			checkPoints();
		}
		
		if (vunglePub == null) {
			return false;
		}
		
		if (adReady) {
			return true;
		}
		
		final long timeStarted = System.currentTimeMillis();
		
		// Poll isAdPlayable up to 3 times, 1 s apart. Give up after 10 s or when loading was
		// stopped after submitTime.
		for (int i = 0; i < 3; i++) {
			
			if (adReady) {
				return true;
			}
			
			if (manager.stopLoadingTime > submitTime) {
				return false;
			}
			
			final long timeRunning = System.currentTimeMillis() - timeStarted;
			if (timeRunning > 10000) {
				return false;
			}
			
			// Caching the positive answer lets showAd proceed without polling again.
			if (vunglePub.isAdPlayable()) {
				adReady = true;
				return true;
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		return false;
	}
	
	
	@Override
	public void onAdEnd(final boolean wasSuccessfulView) {
		new StringBuilder("onAdEnd: ").append(wasSuccessfulView);
	}

	
	@Override
	public void onAdStart() {
		manager.hideLoadingDialog();		
	}

	
	@Override
	public void onAdUnavailable(final String reason) {
		new StringBuilder("onAdUnavailable = ").append(reason);		
	}
	
	
	@Override
	public void onAdPlayableChanged(final boolean isAdPlayable) {
		new StringBuilder("onAdPlayableChanged = ").append(isAdPlayable);		
	}

	
	@Override
	public void onVideoView(final boolean isCompletedView, final int watchedMillis, final int videoDurationMillis) {	
		
		new StringBuilder("onVideoView isCompletedView: ").append(isCompletedView).append(", watched: ").append(watchedMillis)
				.append(" video length: ").append(videoDurationMillis);
		
		if (isCompletedView) {
			givePoints(true);
		}
		
		// When both values are zero, nothing was played, so the provider turns itself off.
		if (watchedMillis <= 0 && videoDurationMillis <= 0) {
			
			disabled = true;
			new StringBuilder().append("VungleClips has been disabled");
		}
	}
	

	@Override
	protected final int getPoints() {
		
		// In test mode the balance comes from OfferProvider under the "vungle-clips" key and the
		// test app ID; otherwise the base class handles it.
		return !OfferProvider.isInTestMode()
				? super.getPoints()
				: OfferProvider.getO7Points("vungle-clips", getUid(), AdParams.Vungle.testAppID);
	}
	
	
	@Override
	public final boolean spendPoints(Activity activity, int points) {
		
		return !OfferProvider.isInTestMode()
				? super.spendPoints(activity, points)
				: OfferProvider.spendO7Points(points, "vungle-clips",getUid(), AdParams.Vungle.testAppID);
	}
}

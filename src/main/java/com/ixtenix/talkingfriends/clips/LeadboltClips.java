/*
 * Serves rewarded video clips through the AppTracker SDK (the Leadbolt module). setup registers
 * this object with LeadboltSessionManager as the clip listener. waitForAd asks the SDK to cache a
 * video, then polls the adReady flag, which the onModuleCached callback sets. showAd consumes that
 * flag and loads the cached module, and onMediaFinished grants points only for a completed view.
 * No balance is kept here: getPoints reports 0 and spendPoints always succeeds.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.ixtenix.talkingfriends.LeadboltSessionManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;

public class LeadboltClips extends ClipProvider implements AppModuleListener {

	/**
	 * Counts setup calls so that only the first one runs the registration.
	 */
	private int		setupCount;
	
	
	@Override
	public final String getName() {
		return "LeadboltClips";
	}

	@Override
	public final String getIapId() {
		return "LeadboltClips";
	}
	
	
	@Override
	public final String getKey() {
		return "leadbolt-clips";
	}

	
	
	@Override
	public final synchronized boolean showAd() {
		
		boolean showed = false;
		
		if (adReady) {
											
			// Clearing the flag first means a second showAd returns false until another
			// onModuleCached arrives.
			adReady = false;
			
			AppTracker.loadModule(getActivity().getApplicationContext(), AdParams.LeadBolt.videoPosition);
			showed = true;
		}
		
		return showed;
	}
	
	
	@Override
	public void setup() {

		// The post-increment makes the first call see 0 and run the block; every later call sees 1
		// or more and skips it.
		if (setupCount++ <= 0) {

			super.setup();
			
			LeadboltSessionManager.init(AdManager.getAdManagerCallback());
			LeadboltSessionManager.setClipListener(this);
		}
	}
	
	
	@Override
	public final boolean waitForAd() {
		
		if (checkPointsOnLoad) {
			checkPoints();
		}
		
		if (adReady) {
			return true;
		}
		
		// Request caching, then poll up to 3 times, 1 s apart. Stop early when loading was
		// stopped after submitTime or 10 s have passed.
		AppTracker.loadModuleToCache(getActivity().getApplicationContext(), AdParams.LeadBolt.videoPosition);
		
		final long timeStarted = System.currentTimeMillis();
		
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
			
			// The synchronized read pairs with the synchronized write in onModuleCached, so a flag
			// set on the SDK's callback thread is seen here.
			synchronized (this) {
				if (adReady) {
					return true;
				}
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		return false;
	}
	
	
	@Override
	protected final int getPoints() {		
		// Rewards arrive through givePoints in onMediaFinished rather than from a polled balance,
		// so there is nothing to report or deduct.
		return 0;
	}
	
	
	@Override
	protected final boolean spendPoints(Activity activity, int points) {		
		return true;
	}
	
	
	@Override
	public void onMediaFinished(boolean viewCompleted) {
		new StringBuilder("viewCompleted: ").append(viewCompleted);
		
		// A skipped or aborted video grants nothing.
		if (viewCompleted) {
			givePoints(false);
		}
	}
	
	
	@Override
	public void onModuleCached(String placement) {
		new StringBuilder("placement: ").append(placement);
		
		synchronized (this) {
			// This is the only place in this class that sets the flag that waitForAd polls and
			// showAd consumes.
			adReady = true;
		}
	}
	
	@Override
	public void onModuleClicked(String placement) {
		new StringBuilder("placement: ").append(placement);
	}

	@Override
	public void onModuleClosed(String placement) {
		new StringBuilder("placement: ").append(placement);
	}

	@Override
	public void onModuleFailed(String placement, String errorMessage, boolean isCacheFailed) {
		if (isCacheFailed) {
			new StringBuilder("Failed to cache the ad. Placement: ").append(placement);
		} else {
			new StringBuilder("Failed to show/load the ad. Placement: ").append(placement);
		}
	}

	@Override
	public void onModuleLoaded(String placement) {
		new StringBuilder("placement: ").append(placement);
	}
}

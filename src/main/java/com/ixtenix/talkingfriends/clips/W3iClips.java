/*
 * Serves rewarded clips through the NativeX MonetizationManager on the Level_Failed placement.
 * setup enables the W3i session manager and registers for currency redemption. waitForAd posts a
 * fetch to the session thread and blocks until it has been issued. It then polls isAdReady every 3
 * s and records the result in adReady, which showAd consumes. Rewards arrive only through
 * onRedeem, so getPoints reports 0 and spendPoints always succeeds.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.communication.RedeemCurrencyData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.CurrencyListenerV2;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.mraid.AdInfo;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class W3iClips extends ClipProvider implements CurrencyListenerV2, OnAdEventV2 {
	
	/**
	 * The lock and condition hand control between the thread in waitForAd and the session thread
	 * that runs fetchAd.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition fetchedCondition = lock.newCondition();

	private int setupCount;
	
	@Override
	public final String getName() {
		return "W3iClips";
	}

	@Override
	public final String getKey() {
		return "w3i-clips";
	}

	@Override
	public final String getIapId() {
		return "W3iClips";
	}

	@Override
	public void setup() {
		// Only the first call enables the session and sets the listener; later calls only increase
		// the count.
		if (setupCount++ <= 0) {
			super.setup();
			AdManager.getAdManagerCallback().getW3iSessionManager().enable();
	
			// set the rewarded currency listener
			MonetizationManager.setCurrencyListener(this);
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
		
		// request the ad on the session thread and wait until the request has been made
		lock.lock();
		// The lock is taken before posting, so the runnable's signal cannot fire before await
		// starts. await releases the lock, which lets the runnable take it and signal.
		try {
			AdManager.getAdManagerCallback().getW3iSessionManager().post(new Runnable() {
				
				@Override
				public void run() {
					MonetizationManager.fetchAd(AdManager.getAdManagerCallback().getActivity(), NativeXAdPlacement.Level_Failed, W3iClips.this);
					
					lock.lock();
					try {
						fetchedCondition.signal();
					} finally {
						lock.unlock();
					}
				}
			});
			
			try {
				fetchedCondition.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			lock.unlock();
		}
		
		final long timeStarted = System.currentTimeMillis();
		
		// Checks run at about 0, 3 and 6 s, so the loop normally ends near 9 s. The 10 s limit
		// catches overrunning sleeps, and a stop of loading after submitTime ends the wait at once.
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
			
			// This checks the same placement that showAd displays.
			if (MonetizationManager.isAdReady(NativeXAdPlacement.Level_Failed)) {
				adReady = true;
				return true;
			}

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
		}

		return false;
	}

	@Override
	public final synchronized boolean showAd() {
		boolean showed = false;

		if (adReady) {

			// Clearing the flag first stops a second call from showing the same ad twice.
			adReady = false;

			MonetizationManager.showAd(AdManager.getAdManagerCallback().getActivity(), NativeXAdPlacement.Level_Failed);

			showed = true;
		}

		return showed;
	}

	@Override
	protected final int getPoints() {
		return 0;
	}

	@Override
	protected final boolean spendPoints(Activity activity, int points) {
		return true;
	}

	@Override
	public void onEvent(AdEvent eventType, AdInfo adInfo, String data) {
		// The events only build strings, so none of them changes adReady.
		switch (eventType) {

		case FETCHED:
			new StringBuilder("fetched: ").append(data);
			break;
		case NO_AD:
			new StringBuilder("no ad: ").append(data);
			break;
		case BEFORE_DISPLAY:
			new StringBuilder("before display: ").append(data);
			break;
		case DISMISSED:
			new StringBuilder("dismissed: ").append(data);
			break;
		case ERROR:
			new StringBuilder("error: ").append(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRedeem(RedeemCurrencyData data) {
		// Each redemption grants points through the base class, with no local balance.
		super.givePoints(false);
	}
}

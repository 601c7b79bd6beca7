/*
 * Supplies InMobi banners. The lock and condition are made in the constructor, and setup
 * initialises the SDK and builds the IMBanner on the UI thread while the caller waits.
 * requestFreshAd loads through startLoadingBanner, which loadInProgress limits to one load at a
 * time; the success and failure callbacks clear the flag, set failReason or lastAdReceived, and
 * wake the waiter. When an expanded banner screen opens, the app is paused, the menu is disabled
 * and back handlers are installed; dismissing it undoes these steps in reverse order.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;

import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class InMobiAdProvider extends AdProviderBase implements
		IMBannerListener, AdManager.OnBackPressedListener {
	private static final String TAG = InMobiAdProvider.class.getName();
	private IMBanner adView;
	private long lastAdDelivered;
	private long lastAdReceived;
	/**
	 * Accessed only through the synchronized start and finish methods.
	 */
	private boolean loadInProgress;
	private ReentrantLock adReceivedLock;
	private Condition adReceivedCond;

	static final int ADTYPE_ORDINARY = 0;

	private int adType;

	public InMobiAdProvider(AdManager adManager, int width, int adType) {
		super(adManager, width);
		this.adType = adType;
		this.name = adType == ADTYPE_ORDINARY ? "InMobi" : "inmobi-o7med";
		adReceivedLock = new ReentrantLock();
		adReceivedCond = adReceivedLock.newCondition();
	}

	@Override
	public void setup() {
		if (adView != null) {
			super.setup();
		} else {
			adReceivedLock.lock();
			try {
				adManager.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Interstitial.initInMobi(adManager.isInDebugMode(),
								adManager.getActivity(),
								AdParams.InMobi.licenceKey);
						adView = new IMBanner(adManager.getActivity(),
								adType == ADTYPE_ORDINARY ? AdParams.InMobi.licenceKey
										: AdParams.InMobi.adMobO7BannerMediationID,
								width == 728 ? IMBanner.INMOBI_AD_UNIT_728X90
										: IMBanner.INMOBI_AD_UNIT_320X50);
						adView.setIMBannerListener(InMobiAdProvider.this);
						adView.setRefreshInterval(-1);
						setupLayout(adView);
						adReceivedLock.lock();
						try {
							adReceivedCond.signal();
						} finally {
							adReceivedLock.unlock();
						}
					}
				});
				// Wait until the view has been created on the UI thread
				adReceivedCond.await();
			} catch (InterruptedException e) {
			} finally {
				adReceivedLock.unlock();
			}
		}
	}

	@Override
	protected View getAdView() {
		return adView;
	}

	@Override
	public boolean requestFreshAd() {
		boolean ok = false;
		// An ad received earlier has not been delivered yet
		if (lastAdDelivered != lastAdReceived) {
			// The pending ad is marked delivered and reported without another load.
			lastAdDelivered = lastAdReceived;
			return true;
		}
		adReceivedLock.lock();
		try {
			adManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// If a load is already running, none is started, and the wait relies on that
					// earlier load's callback or on the timeout.
					startLoadingBanner();
				}
			});
			if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT,
					TimeUnit.MILLISECONDS)) {
				if (lastAdDelivered != lastAdReceived) {
					ok = requestFreshAd();
				}
			} else {
				failReason = "fail-timeout";
			}
		} catch (InterruptedException e) {
		} finally {
			adReceivedLock.unlock();
		}
		return ok;
	}

	/**
	 * Installs a listener that delegates to onBackPressed, which always answers true, and also
	 * adds this provider to the listener list.
	 */
	private void setBackButton() {
		AdManager.getAdManagerCallback().setOnBackPressedListener(
				new AdManager.OnBackPressedListener() {
					@Override
					public boolean onBackPressed() {
						return InMobiAdProvider.this.onBackPressed();
					}
				});
		AdManager.getAdManagerCallback().addOnBackPressedListener(this);
	}

	/**
	 * Replaces the listener with one that always answers false and removes this provider from the
	 * list.
	 */
	private void resetBackButton() {
		AdManager.getAdManagerCallback().setOnBackPressedListener(
				new AdManager.OnBackPressedListener() {
					@Override
					public boolean onBackPressed() {
						return false;
					}
				});
		AdManager.getAdManagerCallback().removeOnBackPressedListener(this);
	}

	@Override
	public void onShowBannerScreen(IMBanner banner) {
		// The menu is disabled and the app soft-paused before the expansion is reported;
		// onDismissBannerScreen reverses these steps in the opposite order.
		AdManager.getAdManagerCallback().incMenuDisabled();
		AdManager.getAdManagerCallback().softPause();
		adManager.bannerExpanded();
		adClicked();
		setBackButton();
	}

	@Override
	public void onDismissBannerScreen(IMBanner banner) {
		resetBackButton();
		adManager.bannerCollapsed();
		AdManager.getAdManagerCallback().softResume();
		AdManager.getAdManagerCallback().decMenuDisabled();
	}

	@Override
	public void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode) {
		new StringBuilder().append(getClass().getName())
				.append(" adRequestFailed, errorCode = ").append(errorCode);
		if (errorCode == IMErrorCode.NO_FILL) {
			failReason = "fail-nofill";
		} else {
			failReason = "fail-other";
		}
		adReceivedLock.lock();
		try {
			// The flag is cleared before signalling, so the next requestFreshAd can start a new
			// load.
			finishLoadingBanner();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onBannerRequestSucceeded(IMBanner banner) {
		new StringBuilder().append(getClass().getName())
				.append(" adRequestCompleted");
		adReceivedLock.lock();
		try {
			lastAdReceived = System.currentTimeMillis();
			finishLoadingBanner();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	private synchronized void startLoadingBanner() {
		if (!loadInProgress) {
			loadInProgress = true;
			adView.loadBanner();
		}
	}

	private synchronized void finishLoadingBanner() {
		loadInProgress = false;
	}

	@Override
	public void onLeaveApplication(IMBanner banner) {
		// Leaving the app starts another load unless one is running, and counts as a click.
		startLoadingBanner();
		adClicked();
	}

	@Override
	public void onBannerInteraction(IMBanner banner, Map<String, String> map) {
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public String getName() {
		return super.getName()
				+ (adType == ADTYPE_ORDINARY ? "" : "-o7mediation");
	}
}

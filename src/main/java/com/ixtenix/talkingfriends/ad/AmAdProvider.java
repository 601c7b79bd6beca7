/*
 * Supplies banner ads from the Google Mobile Ads SDK through AdProviderBase, in one of several ad
 * unit variants chosen by the constructor's adType. setup() has to run first: it creates the lock
 * and condition, then blocks the caller until the UI thread has built the AdView. requestFreshAd()
 * builds a request, starts loading it on the UI thread and waits up to
 * AdManager.AD_REFRESH_TIMEOUT for the listener to signal. onAdLoaded stamps lastAdReceived, and
 * any difference from lastAdDelivered marks an ad not yet handed out; failReason records a failure
 * or a timeout.
 */
package com.ixtenix.talkingfriends.ad;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AmAdProvider extends AdProviderBase {
	private static final String TAG = AmAdProvider.class.getName();
	private ReentrantLock adReceivedLock;
	private Condition adReceivedCond;
	/**
	 * Upper-case MD5 of ANDROID_ID, shared by all instances and filled lazily by
	 * getAndSetDeviceIdinMD5.
	 */
	private static volatile String DEVICE_ID;
	private AdView adView;
	/**
	 * Both stamps start at 0; while they are equal there is no received ad waiting to be
	 * delivered.
	 */
	private long lastAdDelivered;
	private long lastAdReceived;

	static final int ADTYPE_ORDINARY = 0;
	static final int ADTYPE_ADX = 1;
	private int adType;

	@Override
	public void setup() {
		// A second call keeps the existing view and only runs the base setup.
		if (adView != null) {
			super.setup();
		} else {
			adReceivedLock = new ReentrantLock();
			adReceivedCond = adReceivedLock.newCondition();
			// The lock is taken before the Runnable is posted, so the UI thread's signal cannot
			// come before await() starts; await() releases the lock, which lets the UI thread
			// acquire it.
			adReceivedLock.lock();
			try {
				adManager.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adView = new AdView(adManager.getActivity());
						adView.setAdSize(width == 728 ? AdSize.LEADERBOARD
								: AdSize.BANNER);
						// adType 0 uses licenceKey, 1 uses adXBannerID, ADTYPE_ADMOB_MEDIATION
						// uses the mediation ID, and any other value falls through to the O7
						// mediation ID.
						adView.setAdUnitId(adType == ADTYPE_ORDINARY ? AdParams.AdMob.licenceKey
								: adType == ADTYPE_ADX ? AdParams.AdMob.adXBannerID
										: adType == AdManager.ADTYPE_ADMOB_MEDIATION ? AdParams.AdMob.adMobBannerMediationID
												: AdParams.AdMob.adMobO7BannerMediationID);
						adView.setAdListener(new AdListener() {
							@Override
							public void onAdClosed() {
							}

							@Override
							public void onAdOpened() {
								adClicked();
							}

							@Override
							public void onAdFailedToLoad(int errorCode) {
								// A failure signals the waiter without touching lastAdReceived, so
								// the waiting requestFreshAd returns false.
								if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
									failReason = "fail-nofill";
								} else {
									failReason = "fail-other";
								}
								adReceivedLock.lock();
								try {
									adReceivedCond.signal();
								} finally {
									adReceivedLock.unlock();
								}
							}

							@Override
							public void onAdLoaded() {
								adReceivedLock.lock();
								try {
									lastAdReceived = System.currentTimeMillis();
									adReceivedCond.signal();
								} finally {
									adReceivedLock.unlock();
								}
							}
						});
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

	/**
	 * For example, adType 1 gives the name "adx", and an unlisted type gives "admob-o7med".
	 */
	public AmAdProvider(AdManager adManager, int width, int adType) {
		super(adManager, width);
		this.adType = adType;
		this.name = adType == ADTYPE_ORDINARY ? "adMob" : adType == ADTYPE_ADX ? "adx"
				: adType == AdManager.ADTYPE_ADMOB_MEDIATION ? "admob-ammed" : "admob-o7med";
	}

	@Override
	protected View getAdView() {
		return adView;
	}

	@Override
	public boolean requestFreshAd() {
		// An ad received earlier has not been delivered yet
		if (lastAdDelivered != lastAdReceived) {
			// The pending ad is marked delivered and reported without issuing a new request.
			lastAdDelivered = lastAdReceived;
			return true;
		}
		adReceivedLock.lock();
		boolean result = false;
		try {
			Bundle extras = new Bundle();
			if (adManager.useCMAds()) {
				extras.putInt("tag_for_child_directed_treatment", 1);
			}
			AdMobExtras ex = new com.google.android.gms.ads.mediation.admob.AdMobExtras(
					extras);
			final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			adRequestBuilder.addNetworkExtras(ex);
			if (super.isTestMode()) {
				adRequestBuilder.addTestDevice(getAndSetDeviceIdinMD5());
			}
			final AdRequest adRequest = adRequestBuilder.build();
			adManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						adView.loadAd(adRequest);
					} catch (NoClassDefFoundError e) {
						adReceivedLock.lock();
						try {
							failReason = "fail-other";
							adReceivedCond.signal();
						} finally {
							adReceivedLock.unlock();
						}
					}
				}
			});
			// When the wait is signalled by a load, the stamps differ, and the recursive call
			// takes the early branch and returns true. A failure signal leaves the stamps equal,
			// so the result stays false.
			if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT,
					TimeUnit.MILLISECONDS)) {
				if (lastAdDelivered != lastAdReceived) {
					result = requestFreshAd();
				}
			} else {
				failReason = "fail-timeout";
			}
		} catch (InterruptedException e) {
		} finally {
			adReceivedLock.unlock();
		}
		return result;
	}

	protected static String getAndSetDeviceIdinMD5() {
		// If reading the id throws, DEVICE_ID stays null, the next call tries again, and null is
		// returned.
		if (DEVICE_ID == null) {
			try {
				DEVICE_ID = md5(Settings.Secure.getString(AdManager
						.getAdManagerCallback().getActivity()
						.getContentResolver(), Settings.Secure.ANDROID_ID))
						.toUpperCase();
			} catch (Exception e) {
				// If the id can't be read, no test device is set
			}
		}
		return DEVICE_ID;
	}

	@Override
	public String getName() {
		// For example, adType 1 appends "-adx" to the base name.
		return super.getName()
				+ (adType == ADTYPE_ORDINARY ? "" : adType == ADTYPE_ADX ? "-adx"
						: adType == AdManager.ADTYPE_ADMOB_MEDIATION ? "-mediation" : "-o7mediation");
	}
}

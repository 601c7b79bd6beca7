/*
 * Supplies Facebook Audience Network banners using the same handshake as the other providers:
 * setup blocks until the UI thread has built the view, and requestFreshAd waits for a listener
 * signal or the timeout. setup may register a test device read from shared preferences, and it
 * wraps the AdView in a RelativeLayout that getAdView returns. The provider is its own listener,
 * so onAdLoaded and onError drive the stamps and failReason. isEnabled turns on the age-gate
 * state.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class FBAdProvider extends AdProviderBase implements AdListener {
	private static final String TAG = AmAdProvider.class.getName();
	private static final String PREFS_NAME = "FBAdPrefs";
	private static final String DEVICE_ID_HASH_PREFS_KEY = "deviceIdHash";

	private ReentrantLock adReceivedLock;
	private Condition adReceivedCond;
	private AdView adView;
	/**
	 * Read without the lock in requestFreshAd's first check and written under it in onAdLoaded.
	 */
	private volatile long lastAdDelivered;
	private volatile long lastAdReceived;
	private AdSize adSize;

	static final int ADTYPE_ORDINARY = 0;

	private int adType;

	/**
	 * Returns null when no hash has been stored under the key.
	 */
	static String getTestID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return prefs.getString(DEVICE_ID_HASH_PREFS_KEY, null);
	}

	public FBAdProvider(AdManager adManager, int width, int adType) {
		super(adManager, width);
		this.adType = adType;
		this.name = adType == ADTYPE_ORDINARY ? "facebook" : "facebook-o7med";
	}

	@Override
	public void setup() {
		if (adView != null) {
			super.setup();
		} else {
			adReceivedLock = new ReentrantLock();
			adReceivedCond = adReceivedLock.newCondition();
			adReceivedLock.lock();
			try {
				adManager.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (adManager.runAdsInTestMode()) {
							String facebookTestDevice = getTestID(adManager
									.getActivity());
							if (facebookTestDevice != null) {
								AdSettings
										.addTestDevice(facebookTestDevice);
							}
						}

						// Width 728 picks the 90-pixel banner and the 728x90 ID regardless of
						// adType; any other width gets the 50-pixel banner with an ID chosen by
						// adType.
						adSize = FBAdProvider.this.width == 728 ? AdSize.BANNER_HEIGHT_90
								: AdSize.BANNER_HEIGHT_50;
						adView = new AdView(
								adManager.getActivity(),
								FBAdProvider.this.width == 728 ? AdParams.FBAds.banner728x90ID
										: adType == ADTYPE_ORDINARY ? AdParams.FBAds.bannerID
												: AdParams.FBAds.adMobO7BannerMediationID,
								adSize);
						adView.setAdListener(FBAdProvider.this);
						// adView is added to the container here, and getAdView later reaches the
						// container through adView.getParent().
						RelativeLayout adContainer = createTopLevel(adView);
						adContainer.addView(adView);
						setupLayout(adContainer);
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
		// adView is wrapped in a RelativeLayout in setup(); return that
		// container
		return (View) adView.getParent();
	}

	@Override
	public boolean requestFreshAd() {
		// An ad received earlier has not been delivered yet
		if (lastAdDelivered != lastAdReceived) {
			lastAdDelivered = lastAdReceived;
			return true;
		}
		adReceivedLock.lock();
		boolean result = false;
		try {
			adManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adView.loadAd();
				}
			});
			// A true result with changed stamps means onAdLoaded ran, and the recursive call
			// returns true; an onError signal leaves the result false.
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

	@Override
	public boolean isEnabled() {
		boolean enabled = true;
		int ageGateState = adManager.getAgeGateState();
		// With opt-in, only AGE_GATE_PASSED enables ads; without it, every state except
		// AGE_GATE_FAILED enables them.
		if (adManager.isAgeGateOptIn()) {
			enabled = ageGateState == AdManager.AGE_GATE_PASSED ? true
					: false;
		} else {
			enabled = ageGateState == AdManager.AGE_GATE_FAILED ? false : true;
		}
		return enabled;
	}

	@Override
	public void onError(Ad ad, AdError error) {
		new StringBuilder().append("onError = ")
				.append(error.getErrorMessage());
		// Any error other than NO_FILL counts as "fail-other".
		if (error == AdError.NO_FILL) {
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
	public void onAdLoaded(Ad ad) {
		adReceivedLock.lock();
		try {
			// A new timestamp differing from lastAdDelivered is what requestFreshAd treats as a
			// fresh ad.
			lastAdReceived = System.currentTimeMillis();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onAdClicked(Ad ad) {
		adClicked();
	}

	@Override
	public String getName() {
		// adType 0 leaves the base name unchanged; any other type appends "-o7mediation".
		return super.getName()
				+ (adType == ADTYPE_ORDINARY ? "" : "-o7mediation");
	}
}

/*
 * Banner provider backed by an AdMarvelView that turns the view's listener callbacks into blocking
 * calls. setup must run first: it creates the lock and condition, builds the view on the UI thread
 * and waits for that to finish. requestFreshAd then asks for an ad on the UI thread and waits up
 * to AD_REFRESH_TIMEOUT for onReceiveAd or onFailedToReceiveAd to signal. An ad counts as new when
 * lastAdReceived differs from lastAdDelivered.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AdmarvelAdProvider extends AdProviderBase implements AdMarvelView.AdMarvelViewListener {
	private static final String TAG = "AdmarvelBannerProvider";
	/**
	 * One lock and condition serve both view creation in setup and ad arrival in requestFreshAd.
	 */
	private ReentrantLock adReceivedLock;
	private Condition adReceivedCond;
	private AdMarvelView adView;
	
	/**
	 * Timestamps of the last ad handed out and the last ad received; differing values mean an
	 * unclaimed ad.
	 */
	private long lastAdDelivered;
	private long lastAdReceived;

    public AdmarvelAdProvider(AdManager adManager, int width) {
		super(adManager, width);
		name = "admarvel";
	}

    @Override
    public void setup() {
        if (adView != null) {
            super.setup();
            return;
        }
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();

        // Locked before posting, so the UI runnable cannot signal until await releases the lock.
        // The caller has to be off the UI thread, because there runOnUiThread would run the
        // runnable inline and the signal would come before the wait.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView = new AdMarvelView(adManager.getActivity());
                    adView.setListener(AdmarvelAdProvider.this);
                    adView.setEnableClickRedirect(true);
                    adView.setEnableAutoScaling(false);
                    adView.setEnableFitToScreenForTablets(false);
                    adView.setDisableAnimation(true);
                    AdMarvelUtils.enableLogging(AdManager.getAdManagerCallback().isInDebugMode());
                    setupLayout(adView);

                    adReceivedLock.lock();
                    try {
                        adReceivedCond.signal();

                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });
            adReceivedCond.await();
        } catch (InterruptedException e) {

        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
	protected View getAdView() {
		return adView;
	}

	@Override
	public boolean requestFreshAd() {
		// An ad that arrived since the last request, for example from the view refreshing itself,
		// is claimed without making a new request.
		if (lastAdDelivered != lastAdReceived) {
			lastAdDelivered = lastAdReceived;
			return true;
		}
		adReceivedLock.lock();
		try {
            adManager.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    String partnerId;
                    String siteId;
					if (adManager.runAdsInTestMode()) {
                        partnerId = AdParams.AdMarvel.testPartnerId;
                        siteId = AdParams.AdMarvel.testBannerSiteId;
					} else {
                        partnerId = AdParams.AdMarvel.partnerId;
                        siteId =
                                width >= 728 ? AdParams.AdMarvel.bannerSiteIdTablet : AdParams.AdMarvel.bannerSiteId;
					}
					adView.start(adManager.getActivity());
					adView.resume(adManager.getActivity());
                    Map<String, Object> targetParams = new HashMap<String, Object>();
                    // A width of 728 asks for 728x90 and uses the tablet site id; any narrower
                    // width uses the phone site id.
                    targetParams.put("WIDTH", getWidth());
                    targetParams.put("HEIGHT", getHeight());
					adView.requestNewAd(targetParams, partnerId, siteId);
				}
			});
			// A timeout records TIMEOUT as the fail reason. A signal without a new timestamp means
			// onFailedToReceiveAd has already set one.
			if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT,
					TimeUnit.MILLISECONDS)) {
				failReason = AdmarvelAdProvider.TIMEOUT;
				return false;
			}
			// The recursive call takes the early return above, claiming the new ad and returning
			// true.
			return lastAdDelivered != lastAdReceived ? requestFreshAd() : false;
		} catch (InterruptedException e) {
			// An interrupt fails the request without setting failReason, so markLoadFailed records
			// nothing.
			return false;
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onClickAd(AdMarvelView adView, String landingUrl) {
        adClicked();
	}

	@Override
	public void onExpand() {
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView adView, int errorCode,
			AdMarvelUtils.ErrorReason errorReason) {
		// Only the two no-ad reasons count as no fill; every other reason is OTHER.
		failReason = (errorReason == AdMarvelUtils.ErrorReason.NO_AD_FOUND || errorReason == AdMarvelUtils.ErrorReason.NO_BANNER_FOUND) ? AdmarvelAdProvider.NO_FILL : AdmarvelAdProvider.OTHER;

		adReceivedLock.lock();
		try {
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onReceiveAd(AdMarvelView adView) {
		adReceivedLock.lock();
		try {
			lastAdReceived = System.currentTimeMillis();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onRequestAd(AdMarvelView adView) {
	}

	@Override
	public void onClose() {
	}
	
}

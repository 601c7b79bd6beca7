/*
 * Serves banner ads from the Millennial Media SDK for the shared ad manager, in one of three modes
 * chosen by adType. setup builds the view once on the UI thread while the calling thread blocks.
 * requestFreshAd posts a load to the UI thread and waits, up to AD_REFRESH_TIMEOUT, for an SDK
 * callback. All handoff between the caller and the callbacks goes through one ReentrantLock and
 * its adReceivedCond condition. The lastAdReceived and lastAdDelivered timestamps record whether a
 * loaded ad has yet been handed out.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MMAdProvider extends AdProviderBase implements RequestListener {

    private static final String TAG = MMAdProvider.class.getName();

    static final int ADTYPE_ORDINARY = 0;
    static final int ADTYPE_PREMIUM = 1;

    /**
     * True only when a premium licence key is configured, that is, when it is non-null.
     */
    public static boolean havePremium() {
        return AdParams.MillennialMedia.licenceKeyPremium != null;
    }

    private int adType;
    private MMAdView adView;

    private ReentrantLock adReceivedLock;

    private Condition adReceivedCond;

    private Condition adShownCond;

    /**
     * Time in milliseconds of the latest successful load, set by requestCompleted.
     */
    private long lastAdReceived;

    /**
     * Set equal to lastAdReceived when an ad is handed out; while the two differ, a loaded ad is
     * still waiting to be delivered.
     */
    private long lastAdDelivered;

    public MMAdProvider(AdManager adManager, int width, int adType) {
        super(adManager, width);
        this.adType = adType;
        // Any adType other than the two constants falls through to the mediation label.
        name = adType == ADTYPE_ORDINARY ? "MillenialMedia" : adType == ADTYPE_PREMIUM ? "MillenialMedia-premium" : "millenialmedia-o7med";
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
        adShownCond = adReceivedLock.newCondition();
    }

    @Override
    public void setup() {
        // The view is built only once; later calls go straight to the base setup.
        if (adView != null) {
            super.setup();
            return;
        }

        // The lock is taken before the runnable is posted, and the runnable must take the same
        // lock to signal. The signal therefore happens only after await has released the lock, so
        // it cannot be lost.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (adManager.isInDebugMode()) {
                        MMSDK.setLogLevel(2);
                    } else {
                        MMSDK.setLogLevel(0);
                    }

                    adView = new MMAdView(adManager.getActivity());
                    // Test mode uses one fixed ID for every type; otherwise the ID follows adType,
                    // and any type other than ordinary or premium takes the mediation ID.
                    adView.setApid(adManager.runAdsInTestMode() ? "28911"
                            : adType == ADTYPE_ORDINARY ? AdParams.MillennialMedia.licenceKey : adType == ADTYPE_PREMIUM ? AdParams.MillennialMedia.licenceKeyPremium
                                    : AdParams.MillennialMedia.adMobO7BannerMediationID);
                    adView.setId(MMSDK.getDefaultAdId());
                    adView.setListener(MMAdProvider.this);
                    adView.setTransitionType(1);

                    RelativeLayout rl = createTopLevel(adView);

                    rl.addView(adView);

                    setupLayout(rl);

                    adReceivedLock.lock();
                    try {
                        adReceivedCond.signal();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });

            // Blocks the caller until the UI thread has created and laid out the view; on
            // interrupt, setup returns and the view may not be built yet.
            adReceivedCond.await();
        } catch (InterruptedException e) {
            return;
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    protected View getAdView() {
        // The parent is the RelativeLayout that setup wraps around the view, so setup must have
        // run first.
        return (View) adView.getParent();
    }

    @Override
    public boolean requestFreshAd() {
        // An ad that finished loading after an earlier wait ended, for example after a timeout, is
        // delivered here without a new request. Example: delivered 0 and received 5000 copies 5000
        // over and returns true; the next call sees both at 5000 and loads again.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }

        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adReceivedLock.lock();
                    try {
                        adView.getAd();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });

            // Woken by requestCompleted or requestFailed. Only a changed lastAdReceived means
            // success, and the recursive call then takes the first branch and returns true. A
            // failure leaves the timestamps equal, so the method falls through to false with the
            // failReason the callback set.
            if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (lastAdDelivered != lastAdReceived) {
                    return requestFreshAd();
                }
            } else {
                failReason = "fail-timeout";
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        } finally {
            adReceivedLock.unlock();
        }

        return false;
    }

    @Override
    public void MMAdOverlayLaunched(MMAd ad) {
    }

    @Override
    public void MMAdRequestIsCaching(MMAd ad) {
    }

    @Override
    public void requestCompleted(MMAd ad) {
        adReceivedLock.lock();
        try {
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void requestFailed(MMAd ad, MMException exception) {
        // 14 is the SDK's no-fill error code
        if (exception.getCode() == 14) {
            failReason = "fail-nofill";
        } else {
            failReason = "fail-other";
        }

        // failReason is written before the lock is taken; releasing the lock after the signal
        // makes the value visible to the woken requester.
        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void MMAdOverlayClosed(MMAd ad) {
    }

    @Override
    public void onSingleTap(MMAd ad) {
        // A tap on the banner is counted as an ad click.
        adClicked();
    }

    @Override
    public String getName() {
        // Suffix is empty for ordinary, "-premium" for premium and "-o7mediation" for any other
        // type.
        return super.getName() + (adType == ADTYPE_ORDINARY ? "" : adType == ADTYPE_PREMIUM ? "-premium" : "-o7mediation");
    }
}

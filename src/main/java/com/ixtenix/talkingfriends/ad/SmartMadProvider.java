/*
 * Adapts the SmartMad banner SDK to AdProviderBase: setup builds one static banner view on the UI
 * thread, and requestFreshAd blocks its caller until the SDK reports an ad or a failure, or the
 * refresh timeout ends. The SDK callbacks onReceivedAd and onFailedToReceiveAd signal a condition
 * on adReceivedLock, and comparing lastAdReceived with lastAdDelivered tells whether a received ad
 * is still undelivered. Expand, click and close callbacks pause the host, disable its menu and
 * capture back presses, undoing this on collapse or when the window regains focus.
 */
package com.ixtenix.talkingfriends.ad;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.smartmad.ads.android.SMAdBannerListener;
import cn.smartmad.ads.android.SMAdBannerView;
import cn.smartmad.ads.android.SMAdManager;
import cn.smartmad.ads.android.SMRequestEventCode;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provider of SmartMad ads.
 */
public class SmartMadProvider extends AdProviderBase implements
        SMAdBannerListener, AdManager.OnWindowFocusChangedListener {

    private static final String TAG = SmartMadProvider.class.getName();

    /**
     * Static, so the SDK is set up once per process and the one view is shared; a later setup
     * detaches the previous view.
     */
    private static boolean sdkInitialised;
    private static SMAdBannerView adView;

    // Access these variables under adReceivedLock
    private long lastAdReceived; 
    private long lastAdDelivered; // Receive/deliver ads in same order
    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;

    public SmartMadProvider(AdManager adManager, int width) {
        super(adManager, width);

        name = "madhouse";

        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
    }


    /**
     * Only the first call configures the SDK; later calls do nothing.
     */
    public static void setupSDK(AdManager.AdManagerCallback adManagerCallback) {

        if (!sdkInitialised) {
            sdkInitialised = true;

            SMAdManager.setApplicationId(adManagerCallback.getActivity(),
                    AdParams.SmartMad.appID);
            SMAdManager.setDebugMode(adManagerCallback.getAdManager().
                    runAdsInTestMode());

            // We do all the timing sleeping and everything else.
            SMAdManager.setAdRefreshInterval(Integer.MAX_VALUE);
        }
    }


    /**
     * With an existing view, first waits until bannerHandler has run scrollToIdle, then removes
     * the old view on the UI thread; in every case returns only after the UI thread has built and
     * laid out the new view, or on interruption.
     */
    public void setup() {

        if (adView != null) {

            final Object monitor = new Object();

            // The monitor is taken before posting, so the runnable's notify blocks until wait
            // releases it and cannot be lost.
            synchronized(monitor) {
                AdManager.bannerHandler.post(new Runnable() {
                    public void run() {

                        scrollToIdle();

                        synchronized(monitor) {
                            monitor.notify();
                        }
                    }
                });

                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            adManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ((ViewGroup)adView.getParent()).removeView(adView);
                }
            });
        } else {
            setupSDK(AdManager.getAdManagerCallback());
        }

        // Locking before posting means the UI thread's signal, which needs this lock, can only
        // come after await has released it.
        adReceivedLock.lock();

        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    adView = new SMAdBannerView(adManager.getActivity(),
                            AdParams.SmartMad.bannerID,
                            width == 728 ? 9 : 0);

                    SMAdBannerView.setAdAnimationType(0);

                    adView.setSMAdBannerListener(SmartMadProvider.this);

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
            return;
        } finally {
            adReceivedLock.unlock();
        }
    }


    protected View getAdView() {
        return adView;
    }


    /**
     * Example: lastAdReceived 5000 and lastAdDelivered 3000 return true and make both 5000; a
     * second call then waits up to AD_REFRESH_TIMEOUT ms, setting "fail-timeout" if nothing
     * signals, or returning false with the failReason set by onFailedToReceiveAd.
     */
    public boolean requestFreshAd() {

        adReceivedLock.lock();

        try {
            if (lastAdDelivered != lastAdReceived) {
                lastAdDelivered = lastAdReceived;
                return true;
            }

            if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT,
                    TimeUnit.MILLISECONDS) == false) {
                failReason = "fail-timeout";
            } else if(lastAdDelivered != lastAdReceived) {
                // The lock is reentrant, so the recursive call re-locks, sees the new timestamp
                // and returns true at once.
                return requestFreshAd();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            adReceivedLock.unlock();
        }

        return false;
    }


    public void onAppResumeFromAd(SMAdBannerView adView) {
        Log.d(TAG, "adView = " + adView);
    }


    public void onAppSuspendForAd(SMAdBannerView adView) {
        Log.d(TAG, "adView = " + adView);
    }


    public void onAttachedToScreen(SMAdBannerView adView,
            SMRequestEventCode reasonCode) {
        Log.d(TAG, "adView = " + adView);
    }


    public void onClickedAd() {

        // The focus listener handles the return from the ad: onWindowFocusChanged collapses the
        // banner and resumes the host.
        AdManager.getAdManagerCallback().addOnWindowFocusChangedListener(this);

        adClicked();
    }


    /**
     * Reverses onExpandedAd: resumes, re-enables the menu, stops consuming back presses and tells
     * AdManager the banner collapsed.
     */
    public void onClosedAdExpand(SMAdBannerView adView) {

        Log.d(TAG, "adView = " + adView);

        AdManager.getAdManagerCallback().softResume();
        AdManager.getAdManagerCallback().decMenuDisabled();
        AdManager.getAdManagerCallback().setOnBackPressedListener(
                new AdManager.OnBackPressedListener() { public boolean onBackPressed() {
                    return false;}});
        AdManager.getAdManagerCallback().removeOnBackPressedListener(
                backPressedListener);

        adManager.bannerCollapsed();
    }

    /**
     * Returns true to consume back presses while an ad is expanded; the same instance is added and
     * removed, so removal matches it.
     */
    private AdManager.OnBackPressedListener backPressedListener =
            new AdManager.OnBackPressedListener() {
        public boolean onBackPressed() {
            return true;
        }};


    public void onDetachedFromScreen(SMAdBannerView adView) {
        Log.d(TAG, "adView = " + adView);
    }


    public void onExpandedAd(SMAdBannerView adView) {

        Log.d(TAG, "adView = " + adView);

        AdManager.getAdManagerCallback().incMenuDisabled();
        AdManager.getAdManagerCallback().softPause();

        adManager.bannerExpanded();

        AdManager.getAdManagerCallback().setOnBackPressedListener(
                new AdManager.OnBackPressedListener() { public boolean onBackPressed() {
                    return true;}});
        AdManager.getAdManagerCallback().addOnBackPressedListener(
                backPressedListener);
    }


    public void onFailedToReceiveAd(SMAdBannerView adView, SMRequestEventCode errorCode) {
        Log.d(TAG, "errorCode = " + errorCode);
        Log.d(TAG, "adView = " + adView);

        // NO_FILL gives "fail-nofill" and any other code "fail-other"; the signal wakes a waiting
        // requestFreshAd, which finds the timestamps unchanged and returns false.
        if (errorCode == SMRequestEventCode.NO_FILL) {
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


    public void onLeaveApplication(SMAdBannerView adView) {
        Log.d(TAG, "adView = " + adView);
    }


    public void onReceivedAd(SMAdBannerView adView) {

        Log.d(TAG, "adView = " + adView);

        adReceivedLock.lock();

        try {
            // Any change here marks a new undelivered ad for requestFreshAd.
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }


    /**
     * Losing focus means the user left for the ad, so the host is paused; regaining focus
     * collapses the banner, removes this listener so it acts once per click, and resumes, pairing
     * incMenuDisabled with decMenuDisabled.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

        Log.d(TAG, "hasFocus = " + hasFocus);

        if (hasFocus) {

            adManager.bannerCollapsed();

            AdManager.getAdManagerCallback().removeOnWindowFocusChangedListener(this);

            AdManager.getAdManagerCallback().softResume();
            AdManager.getAdManagerCallback().decMenuDisabled();
        } else {
            AdManager.getAdManagerCallback().incMenuDisabled();
            AdManager.getAdManagerCallback().softPause();

            adManager.bannerExpanded();
        }
    }
}

/*
 * Loads banner ads through a Torroza view for the ad manager, building the position string from
 * test mode, width and adType. setup creates the view once on the UI thread while the caller
 * blocks on adReceivedCond. requestFreshAd posts rollover to the UI thread and waits up to
 * AD_REFRESH_TIMEOUT for onReceiveAd or onFailedToReceiveAd to signal under the same lock. The
 * lastAdReceived and lastAdDelivered timestamps let an ad that loaded late be handed out on the
 * next request. When onPresentScreen arrives while the app is unpaused and focused, it sets
 * isExpanded, pauses the app and takes over back presses. Dismissal, focus loss or a back press
 * undoes those steps.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;
import android.widget.RelativeLayout;

import com.torroza.android.TorrozaAdView;
import com.torroza.android.TorrozaAdViewListener;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Banner provider backed by a Torroza view. It is also its own back-press listener while a rich
 * media ad is expanded.
 */
public class TorrozaAdProvider extends AdProviderBase implements TorrozaAdViewListener, AdManager.OnBackPressedListener {

    private static final String TAG = TorrozaAdProvider.class.getName();

    static final int ADTYPE_ORDINARY = 0;
    static final int ADTYPE_RTB = 1;

    private int adType;
    private TorrozaAdView adView;

    /**
     * Guards the handoff between the waiting caller and the SDK callbacks; adReceivedCond is
     * signalled when the view is built and when a load ends.
     */
    private ReentrantLock adReceivedLock = new ReentrantLock();
    private Condition adReceivedCond = adReceivedLock.newCondition();
    private Condition adShownCond = adReceivedLock.newCondition();

    /**
     * Set only by the expand branch of onPresentScreen and cleared when the ad is hidden;
     * onBackPressed and the focus override act only while it is true.
     */
    private boolean isExpanded;

    /**
     * Millisecond time of the latest successful load, set by onReceiveAd.
     */
    private long lastAdReceived;

    /**
     * Set equal to lastAdReceived when an ad is handed out; differing values mean a loaded ad is
     * still pending.
     */
    private long lastAdDelivered;

    public TorrozaAdProvider(AdManager adManager, int width, int adType) {
        super(adManager, width);
        this.adType = adType;
        // Any adType besides ordinary and RTB gets the mediation name.
        name = adType == ADTYPE_ORDINARY ? "torroza" : adType == ADTYPE_RTB ? "torroza-rtb" : "torroza-o7med";
    }

    @Override
    public void setup() {
        if (adView != null) {
            super.setup();
            return;
        }

        // The runnable needs this lock to signal, so its signal can only come after await releases
        // it and cannot be lost.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Runs on the UI thread before the view is created.
                    TorrozaSetup.setup();
                    // In test mode "test_" is prefixed. Below 728 wide, the position follows
                    // adType: RTB, ordinary, else mediation. At 728 or more, RTB gets the tablet
                    // RTB position and every other type gets the plain tablet position.
                    adView = new TorrozaAdView((adManager.runAdsInTestMode() ? "test_" : "")
                                    +
                                    (width < 728 ? adType == ADTYPE_RTB ? AdParams.Torroza.headerRTBPosition : adType == ADTYPE_ORDINARY ? AdParams.Torroza.headerPosition : AdParams.Torroza.adMobO7BannerMediationID : adType == ADTYPE_RTB ? AdParams.Torroza.headerTabletRTBPosition : AdParams.Torroza.headerTabletPosition), adManager.getActivity()) {

                        @Override
                        public void onWindowFocusChanged(boolean hasFocus) {
                            super.onWindowFocusChanged(hasFocus);
                            new StringBuilder("hasFocus = ").append(hasFocus);
                            // Losing window focus while expanded collapses the ad, like a back
                            // press but without removing other views.
                            if (!hasFocus && TorrozaAdProvider.this.isExpanded) {
                                TorrozaAdProvider.this.hideRichMediaView();
                            }
                        }

                    };
                    adView.setRefreshInterval(0);
                    adView.setAnimationType("fade_in_out");
                    adView.setListener(TorrozaAdProvider.this);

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

            // Blocks until the UI thread has built the view; an interrupt returns early.
            adReceivedCond.await();
        } catch (InterruptedException e) {
            return;
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    protected View getAdView() {
        // Returns the container that setup wrapped around the view.
        return (View) adView.getParent();
    }

    @Override
    public boolean requestFreshAd() {
        // Delivers an ad that loaded after an earlier wait ended. Example: delivered 0 and
        // received 7000 copies 7000 and returns true; the next call finds them equal and requests
        // again.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }

        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Asks the view for its next ad; the outcome arrives through onReceiveAd or
                    // onFailedToReceiveAd.
                    adView.rollover();
                }
            });

            // Success only when lastAdReceived changed; the recursive call then returns true
            // through the first branch. A failure falls through to false with failReason already
            // set.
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

    private void setBackButton() {
        // The primary back listener forwards to this provider's onBackPressed, and the provider is
        // also added to the listener list; resetBackButton reverses both.
        AdManager.getAdManagerCallback().setOnBackPressedListener(new AdManager.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                return TorrozaAdProvider.this.onBackPressed();
            }
        });
        AdManager.getAdManagerCallback().addOnBackPressedListener(this);
    }

    private void resetBackButton() {
        // The replacement primary listener returns false, so back presses go unconsumed.
        AdManager.getAdManagerCallback().setOnBackPressedListener(new AdManager.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                return false;
            }
        });
        AdManager.getAdManagerCallback().removeOnBackPressedListener(TorrozaAdProvider.this);
    }

    @Override
    public void onReceiveAd(TorrozaAdView view) {
        adReceivedLock.lock();
        try {
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onDismissScreen(TorrozaAdView view) {
        isExpanded = false;
        adManager.bannerCollapsed();
        resetBackButton();
        adManager.softResume();
    }

    @Override
    public void onPresentScreen(TorrozaAdView view) {
        // When the app is soft-paused or lacks window focus, other views are removed and the ad is
        // not marked expanded, so no pause or back handling is set up.
        if (adManager.isAppSoftPaused()) {
            adManager.removeOtherViews();
        } else if (!adManager.getActivity().hasWindowFocus()) {
            adManager.removeOtherViews();
        } else {
            isExpanded = true;
            adManager.softPause();
            adManager.bannerExpanded();
            setBackButton();
        }
    }

    @Override
    public void onResize(TorrozaAdView view, int width, int height) {
        new StringBuilder("onResize, w = ").append(width).append(", h = ").append(height);
    }

    @Override
    public void onResizeClosed(TorrozaAdView view) {
        // ignore
    }

    @Override
    public void onFailedToReceiveAd(TorrozaAdView view) {
        // Every load failure is reported as fail-other, with no separate no-fill case.
        failReason = "fail-other";

        // The unlock after the signal publishes failReason to the woken requester.
        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    /**
     * Called from the focus override and onBackPressed; it runs the same steps as onDismissScreen.
     */
    public void hideRichMediaView() {
        isExpanded = false;
        adManager.bannerCollapsed();
        resetBackButton();
        adManager.softResume();
    }

    @Override
    public boolean onBackPressed() {
        // Returns false so the press passes on when nothing is expanded.
        if (!isExpanded) {
            return false;
        }

        adManager.removeOtherViews();
        hideRichMediaView();
        return true;
    }

    @Override
    public String getName() {
        // Suffix is empty for ordinary, "-RTB" for RTB and "-o7mediation" for any other type.
        return super.getName() + (adType == ADTYPE_ORDINARY ? "" : adType == ADTYPE_RTB ? "-RTB" : "-o7mediation");
    }

    @Override
    protected void adClickedMaybe() {
        // After the base handling, every possible click is also counted as a confirmed click.
        super.adClickedMaybe();
        adClicked();
    }
}

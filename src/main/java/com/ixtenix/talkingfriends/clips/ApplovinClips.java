/*
 * Rewarded-clip provider on the AppLovin incentivized interstitial. setup creates the interstitial
 * once, and waitForAd preloads it with this object as load listener, then polls isAdReadyToDisplay
 * into the inherited adReady flag. showAd displays it with this object as display, playback and
 * reward listener. The award depends only on videoPlaybackEnded reporting a full view, which
 * grants the grid points locally. Server point calls are replaced by a zero balance and a
 * successful spend.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.Map;

public class ApplovinClips extends ClipProvider implements
        AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdRewardListener,
        AppLovinAdVideoPlaybackListener {

    /**
     * Created in setup, and used by both waitForAd and showAd, so setup must run before either is
     * called.
     */
    private AppLovinIncentivizedInterstitial incentivizedAd;
    
    private int setupCount;

    @Override
    public final String getName() {
        return "ApplovinClips";
    }

    @Override
    public final String getIapId() {
        return "ApplovinClips";
    }

    @Override
    public final String getKey() {
        return "applovin-clips";
    }

    @Override
    public final synchronized boolean showAd() {
        boolean successful = false;
        // successful becomes true as soon as show is called, whether or not the clip is then
        // watched; adReady is cleared so the same ad is not shown twice.
        if (adReady) {
            adReady = false;
            successful = true;
            incentivizedAd.show(getActivity(), this, this, this);
        }
        return successful;
    }

    @Override
    public void setup() {
        // Only the first call (count 0 before the increment) creates the interstitial.
        if (setupCount++ <= 0) {
            super.setup();

            incentivizedAd = AppLovinIncentivizedInterstitial.create(getActivity());
        }
    }

    @Override
    public final boolean waitForAd() {
        boolean loaded = true;
        
        if (checkPointsOnLoad) {
            checkPoints();
        }
        if (!adReady) {
            loaded = false;
            // Preload runs on every call that finds adReady false, with this object receiving the
            // load callbacks, which here change no state.
            incentivizedAd.preload(this);
            final long startTime = System.currentTimeMillis();
            for (int tries = 0; tries < 3; ++tries) {
                if (adReady) {
                    loaded = true;
                    break;
                }
                if (manager.stopLoadingTime > submitTime) {
                    loaded = false;
                    break;
                }
                if (System.currentTimeMillis() - startTime > 10000) {
                    loaded = false;
                    break;
                }
                // Readiness comes from the interstitial itself and is copied into adReady, so the
                // next showAd goes ahead.
                if (incentivizedAd.isAdReadyToDisplay()) {
                    adReady = true;
                    loaded = true;
                    break;
                }
                try {
                    Thread.sleep(1000); // wait one second
                } catch (InterruptedException e) {
                }
            }
        }
        return loaded;
    }

    @Override
    protected final int getPoints() {
        return 0;
    }

    @Override
    protected final boolean spendPoints(Activity activity, int amount) {
        return true;
    }

    /**
     * The display callbacks are empty, so this provider never shows or hides ClipManager's loading
     * dialog.
     */
    @Override
    public void adDisplayed(AppLovinAd ad) {
    }

    @Override
    public void adHidden(AppLovinAd ad) {
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed,
            boolean fullyWatched) {

        new StringBuilder("percent viewed: ").append(percentViewed).append(" , fullyWatched: ").append(fullyWatched);
        // Only a fully watched clip awards the grid points, locally and without a server spend; a
        // partial view gives nothing.
        if (fullyWatched) {
            super.givePoints(false);
        }
    }

    /*
     * AppLovinAdLoadListener BEGIN
     */
    @Override
    public void adReceived(AppLovinAd ad) {
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        new StringBuilder("errorCode: ").append(errorCode);
    }

    /*
     * AppLovinAdLoadListener END
     */

    /*
     * AppLovinAdRewardListener BEGIN
     */
    @Override
    public void userRewardVerified(AppLovinAd ad, Map response) {
    }

    /**
     * None of the reward-listener callbacks change state, so server-side reward results do not
     * affect the award.
     */
    @Override
    public void userOverQuota(AppLovinAd ad, Map response) {
    }

    @Override
    public void userRewardRejected(AppLovinAd ad, Map response) {
    }

    @Override
    public void validationRequestFailed(AppLovinAd ad, int responseCode) {
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd ad) {
    }
    /*
     * AppLovinAdRewardListener END
     */
}

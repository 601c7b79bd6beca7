/*
 * Rewarded-clip provider built on the AdMarvel interstitial SDK, plugged into ClipManager through
 * the ClipProvider hooks. setup creates the interstitial object once and registers this object as
 * the reward listener. waitForAd then sends a reward-interstitial request and polls the inherited
 * adReady flag, giving up on cancel or timeout. Reward points come only from the grid amount,
 * because getPoints and spendPoints never call a server.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelReward;
import com.admarvel.android.ads.AdMarvelRewardListener;
import com.ixtenix.talkingfriends.ad.AdParams;

public class AdMarvelClips extends ClipProvider implements
        AdMarvelRewardListener {

    private AdMarvelInterstitialAds interstitialAds;
    
    /**
     * Counts setup calls, so only the first call builds the SDK objects.
     */
    private int setupCount;

    @Override
    public final String getName() {
        return "AdMarvelClips";
    }
    
    @Override
    public final String getIapId() {
        return "AdMarvelClips";
    }

    @Override
    public final String getKey() {
        return "admarvel-clips";
    }

    @Override
    public final synchronized boolean showAd() {
        boolean successful = false;
        if (adReady) {
            adReady = false;
            successful = false;
        }
        return successful;
    }

    @Override
    public void setup() {
        // The old value is compared before the increment, so the body runs only when the count was
        // 0, and the count becomes 1.
        if (setupCount++ <= 0) {
            super.setup();
            
            Activity activity = getActivity();
            interstitialAds = new AdMarvelInterstitialAds(activity, 0,
                    0x726d6d, 0xff00, 0);
            AdMarvelInterstitialAds.setRewardListener(this);
        }
    }

    @Override
    public void onResume() {
        Activity activity = getActivity();
    }

    @Override
    public void onPause() {
    }

    @Override
    public final boolean waitForAd() {
        boolean loaded = true;
        
        // Only when ClipManager asks for it; checkPoints queues the work on the shared executor
        // and returns at once.
        if (checkPointsOnLoad) {
            checkPoints();
        }

        if (!adReady) {

            loaded = false;
            // A new request is sent on every call that finds adReady false; the loop below never
            // sets adReady itself, it only waits for it.
            interstitialAds.requestRewardInterstitial( 
                    getActivity(),
                    null,
                    AdParams.AdMarvel.testPartnerId,
                    AdParams.AdMarvel.testRewardedVideoSiteId,
                    null);

            final long startTime = System.currentTimeMillis();
            // Stops when the ad is ready, when loading was cancelled, or after more than 10 s;
            // with a 1 s sleep per try, three failed tries end after about 3 s, so the 10 s limit
            // rarely applies.
            for (int tries = 0; tries < 3; ++tries) {
                if (adReady) {
                    loaded = true;
                    break;
                }
                // stopLoadingTime is stamped by ClipManager.stopLoadingClip, so a value later than
                // submitTime means loading was cancelled after this load was queued.
                if (manager.stopLoadingTime > submitTime) {
                    loaded = false;
                    break;
                }
                if (System.currentTimeMillis() - startTime > 10000) {
                    loaded = false;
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

    /**
     * Returning 0 keeps checkPoints from awarding anything for this provider, and spendPoints
     * reports success without spending.
     */
    @Override
    protected final int getPoints() {
        return 0;
    }

    @Override
    protected final boolean spendPoints(Activity activity, int amount) {
        return true;
    }

    @Override
    public void onReward(AdMarvelReward reward) {
    }
}

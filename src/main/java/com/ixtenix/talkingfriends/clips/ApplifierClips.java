/*
 * Rewarded-clip provider on the Unity Ads SDK. setup initialises the SDK once with this object as
 * listener. waitForAd polls UnityAds.canShowAds into the inherited adReady flag, and showAd plays
 * the clip in the rewarded zone. The listener callbacks drive the loading dialog and the award:
 * onVideoCompleted records whether the clip was watched without skipping, and onHide then grants
 * the grid points. Server point calls are replaced by a zero balance and a successful spend.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

//clips based on applifier
public class ApplifierClips extends ClipProvider implements IUnityAdsListener {
    private static final String TAG = ApplifierClips.class.getName();
    
    /**
     * Set by onVideoCompleted and used by onHide, so the reward is given only once the ad has
     * closed.
     */
    private boolean rewardPending;
    
    private int setupCount;

    @Override
    public final String getName() {
        return "ApplifierClips";
    }
    
    @Override
    public final String getIapId() {
        return "ApplifierClips";
    }

    @Override
    public final String getKey() {
        return "applifier-clips";
    }

    @Override
    public final synchronized boolean showAd() {
        boolean successful = false;
        // adReady is cleared before showing, so a second showAd cannot replay the same clip until
        // waitForAd marks one ready again.
        if (adReady) {
            adReady = false;
            UnityAds.setZone("rewardedVideoZone");
            successful = UnityAds.show();
        }
        return successful;
    }

    @Override
    public void setup() {
        // Only the first call (count 0 before the increment) initialises the SDK; later calls only
        // raise the count.
        if (setupCount++ <= 0) {
            super.setup();
            
            UnityAds.init(getActivity(), AdParams.Applifier.appID, this);
            // Test and debug modes follow the app's offer test mode and the ad manager's debug
            // mode.
            UnityAds.setTestMode(OfferProvider.isInTestMode());
            UnityAds.setDebugMode(AdManager.getAdManagerCallback().isInDebugMode());
        }
    }

    @Override
    public void onResume() {
        Activity activity = getActivity();
        // Hands the current activity to the SDK on each resume, so it presents on the activity now
        // in front.
        UnityAds.changeActivity(activity);
    }

    @Override
    public void onPause() {
    }

    @Override
    public final boolean waitForAd() {
        boolean loaded = true;

        if (checkPointsOnLoad) {
            checkPoints();
        }
        if (!adReady) {
            loaded = false;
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
                
                // No request is sent here; on each try readiness is read from the SDK and copied
                // into adReady, which lets the next showAd go ahead.
                if (UnityAds.canShowAds()) {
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

    @Override
    public void onFetchCompleted() {
    }
    
    @Override
    public void onFetchFailed() {
    }

    @Override
    public void onHide() {
        new StringBuilder("onHide, will give reward: ").append(rewardPending);
        
        manager.hideLoadingDialog();
        
        // Points go to the callback with registerOnServer false, so no server spend thread starts;
        // clearing the flag means a later hide without a completed clip awards nothing.
        if (rewardPending) {
            super.givePoints(false);
            rewardPending = false;
        }
    }

    /**
     * Puts up the loading dialog; onVideoStarted, onVideoCompleted and onHide each take it down.
     */
    @Override
    public void onShow() {
        manager.showLoadingDialog();
    }

    @Override
    public void onVideoStarted() {
        // video dismisses loading dialog
        
        manager.hideLoadingDialog();
    }

    @Override
    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        new StringBuilder("onVideoCompleted, rewardItemKey: ").append(rewardItemKey)
            .append(" skipped: ").append(skipped);
        
        manager.hideLoadingDialog();
        
        // A skipped clip leaves rewardPending false, so the following onHide awards nothing.
        rewardPending = !skipped;
    }
}

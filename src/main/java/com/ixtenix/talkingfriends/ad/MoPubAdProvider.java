/*
 * Loads banner ads through a MoPub view for the ad manager, picking the ad unit from width, test
 * mode and adType. setup builds the view once on the UI thread while the caller waits.
 * requestFreshAd sets targeting keywords, posts loadAd to the UI thread and waits up to
 * AD_REFRESH_TIMEOUT for onBannerLoaded or onBannerFailed to signal the shared condition. The
 * lastAdReceived and lastAdDelivered timestamps let a late load be handed out on the next request.
 * Expanding a banner pauses the app and routes back presses to collapse it, and onBannerCollapsed
 * undoes those steps. Last load times are kept per ad unit in a map shared by every instance.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.O7MoPubView;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.postitial.IQInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MoPubAdProvider extends AdProviderBase implements IQInterface.BannerAdListener {

    static final int ADTYPE_ORDINARY = 0;

    private int adType;

    private O7MoPubView adView;

    /**
     * True between an expand and its collapse; it guards the collapse so the undo steps run once
     * per expand.
     */
    private boolean isExpanded;

    /**
     * Comma-separated list from Util.getInstalledApps, or null when the grid data could not be
     * loaded.
     */
    private String installedApps;

    /**
     * Registered while a banner is expanded; it closes the expanded ad and returns true so the
     * back press is consumed.
     */
    private AdManager.OnBackPressedListener bpl = new AdManager.OnBackPressedListener() {

        @Override
        public boolean onBackPressed() {
            adView.hideExpandedAd();
            return true;
        }
    };

    private ReentrantLock adReceivedLock;

    private Condition adReceivedCond;

    /**
     * Millisecond time of the latest successful load, set by onBannerLoaded.
     */
    private long lastAdReceived;

    /**
     * Set equal to lastAdReceived when an ad is handed out; differing values mean a loaded ad is
     * waiting for delivery.
     */
    private long lastAdDelivered;

    /**
     * Static, so all providers that share an ad unit ID share one load time. Every access
     * synchronizes on the map itself.
     */
    private static Map<String, Long> lastLoadTimes = new HashMap<String, Long>();

    public MoPubAdProvider(AdManager adManager, int width, int adType) {
        super(adManager, width);
        this.adType = adType;
        name = "mopub";
        name = adType == ADTYPE_ORDINARY ? "mopub" : "mopub-o7med";
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();

        this.adManager = adManager;

        // An IOException leaves installedApps null, and getKeywords then adds no app keywords.
        try {
            String gridData = Util.loadData(adManager.getActivity(), "gridData");
            installedApps = Util.getInstalledApps(adManager.getActivity(), gridData);
        } catch (IOException e) {
        }
    }

    @Override
    public void setup() {
        // The view is built only once; later calls go straight to the base setup.
        if (adView != null) {
            super.setup();
            return;
        }

        // Locking before posting means the runnable can signal only after await releases the lock,
        // so the signal is not lost.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    adView = new O7MoPubView(adManager.getActivity());
                    adView.setFacebookSupported(false);
                    adView.setBannerAdListener(MoPubAdProvider.this);
                    // A width of exactly 728 takes the 728x90 unit, test or live. Any other width
                    // chooses among the test, ordinary and mediation units.
                    if (width == 728) {
                        adView.setAdUnitId(adManager.runAdsInTestMode() ? AdParams.MoPub.testBannerUnit728x90ID : AdParams.MoPub.bannerUnit728x90ID);
                    } else {
                        adView.setAdUnitId(adManager.runAdsInTestMode() ? AdParams.MoPub.testBannerUnitID : adType == ADTYPE_ORDINARY ? AdParams.MoPub.bannerUnitID : AdParams.MoPub.adMobO7BannerMediationID);
                    }
                    adView.setTesting(adManager.runAdsInTestMode());
                    // With auto refresh off, new loads happen only through requestFreshAd.
                    adView.setAutorefreshEnabled(false);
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

    /**
     * Builds comma-joined key:value pairs. For example, installedApps "a,b" gives a:1 and b:1
     * besides the o7 keys. HashMap order is unspecified, so pair order can differ between calls.
     * An app entry equal to an o7 key is overwritten by the later put.
     */
    private String getKeywords() {
        Map<String, String> kwMap = new HashMap<String, String>();
        if (installedApps != null) {
            String[] ia = installedApps.split(",");
            for (String k: ia) {
                kwMap.put(k, "1");
            }
        }
        kwMap.put("o7mopubfirst", index == 1 ? "1" : "0");
        kwMap.put("o7seqcount", "" + adManager.getNCycle());
        kwMap.put("o7w", "" + adManager.getAdWidthLP());
        kwMap.put("o7h", "" + adManager.getAdHeightLP());
        kwMap.put("o7v", FunNetworks.getVersion());
        kwMap.put("o7lc", Locale.getDefault().getLanguage());
        Activity activity = adManager.getActivity();
        kwMap.put("o7wifi", "" + Util.isWifiConnected(activity));
        kwMap.put("o7appid", "" + activity.getPackageName());
        O7AdInfo adInfo = AdManager.getAdInfo(activity);
        // The user ID key is sent only when adInfo.canUse is set; the ad info ID is preferred, and
        // getUserID is the fallback.
        if (adInfo.canUse) {
            if (adInfo.ID != null) {
                kwMap.put("o7uid", "" + adInfo.ID);
            } else {
                kwMap.put("o7uid", "" + getUserID());
            }
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e: kwMap.entrySet()) {
            sb.append(e.getKey()).append(":").append(e.getValue()).append(",");
        }
        // Drops the trailing comma left after the last pair.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    @Override
    public boolean requestFreshAd() {
        // Delivers an ad that loaded after an earlier wait ended. Example: delivered 0 and
        // received 8000 copies 8000 over and returns true; the next call sees them equal and loads
        // again.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }
        // Failover and keywords are set on the calling thread before the load is posted, so that
        // load uses the current values.
        adView.setUseFailOverURL(adManager.useMoPubFailOverURL());
        adView.setKeywords(getKeywords());

        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.loadAd();
                }
            });

            // Success only when lastAdReceived changed; the recursive call then returns true
            // through the first branch. A failure callback leaves them equal, so false is returned
            // with the failReason it set.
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
        } catch (Exception e) {
            failReason = "fail-other";
            return false;
        } finally {
            adReceivedLock.unlock();
        }

        return false;
    }

    @Override
    protected synchronized View getAdView() {
        // Returns the container setup built around the view.
        return (View) adView.getParent();
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        adReceivedLock.lock();
        try {
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        new StringBuilder("OnBannerFailed = ").append(errorCode);

        // Only NO_FILL is reported as fail-nofill.
        if (errorCode == MoPubErrorCode.NO_FILL) {
            failReason = "fail-nofill";
        } else {
            failReason = "fail-other";
        }

        // failReason is set before the lock is taken; the unlock after the signal publishes it to
        // the woken requester.
        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        adClicked();
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        // Each expand increments the menu-disabled count once, and the guarded collapse decrements
        // it once.
        adManager.incMenuDisabled();
        adManager.softPause();
        adManager.bannerExpanded();
        // The primary back listener delegates to bpl, and bpl is also added to the listener list;
        // onBannerCollapsed reverses both.
        AdManager.getAdManagerCallback().setOnBackPressedListener(new AdManager.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                return bpl.onBackPressed();
            }
        });
        AdManager.getAdManagerCallback().addOnBackPressedListener(bpl);
        isExpanded = true;
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        // A collapse without a preceding expand does nothing, which keeps the pause and menu
        // counts balanced.
        if (isExpanded) {
            new Exception();
            // The replacement primary listener returns false, so back presses are no longer
            // consumed.
            AdManager.getAdManagerCallback().setOnBackPressedListener(new AdManager.OnBackPressedListener() {
                @Override
                public boolean onBackPressed() {
                    return false;
                }
            });
            AdManager.getAdManagerCallback().removeOnBackPressedListener(bpl);
            adManager.bannerCollapsed();
            isExpanded = false;
            adManager.decMenuDisabled();
            adManager.softResume();
        }
    }

    @Override
    public void onClosePostitialSession(MoPubView banner) {
    }

    @Override
    public void onVideoPlayed(String url) {
    }

    @Override
    public String getName() {
        // Ordinary with index 1 gives "-rtb", ordinary otherwise gives no suffix, and any other
        // type gives "-o7mediation".
        return super.getName() + (adType == ADTYPE_ORDINARY ? index == 1 ? "-rtb" : "" : "-o7mediation");
    }

    @Override
    public String getName(int index) {
        // Same rule as getName(), but it tests the index argument, which hides the field.
        return super.getName() + (adType == ADTYPE_ORDINARY ? index == 1 ? "-rtb" : "" : "-o7mediation");
    }

    @Override
    protected void setLastLoadTime() {
        // Keyed by ad unit ID, so every provider using this unit sees the new time.
        String adUnitId = adView.getAdUnitId();
        synchronized (lastLoadTimes) {
            lastLoadTimes.put(adUnitId, System.currentTimeMillis());
        }
    }

    @Override
    protected void resetLastLoadTime() {
        String adUnitId = adView.getAdUnitId();
        synchronized (lastLoadTimes) {
            // Stores 0, which getLastLoadTime reports the same way as a missing entry.
            lastLoadTimes.put(adUnitId, 0L);
        }
    }

    @Override
    public long getLastLoadTime() {
        // Stays 0 when there is no view, no ad unit ID or no stored entry.
        long result = 0;
        if (adView != null) {
            String adUnitId = adView.getAdUnitId();
            if (adUnitId != null) {
                synchronized (lastLoadTimes){
                    if (lastLoadTimes.get(adUnitId) != null) {
                        result = lastLoadTimes.get(adUnitId);
                    }
                }
            }
        }
        return result;
    }
}

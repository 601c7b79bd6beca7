/*
 * Picks, loads and rotates banner ads from a set of registered providers inside the callback
 * activity's ad container. A caller builds the manager with a callback and calls setupAdProviders
 * to register providers, read the stored configuration and order the list. It then drives
 * visibility through onResume, onPause, showAds and hideAds. An AdRoller on a shared handler
 * thread waits until ads are visible, asks providers in order to load on short-lived threads,
 * queues the first that succeeds, shows it, and sleeps for a configured interval. sleepLock and
 * sleepCond carry the resume count, hidden flag and force flag between the UI thread and the
 * roller, while the callback, timings and recently tried providers are static and shared by every
 * instance; AdStats keeps load timings that are saved on each pause.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.gui.O7AdLabelImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AdManager {
    /**
     * Provider keys; registerProviders and setupS2S store them lower-cased in registeredProviders,
     * and the configured priority list and manual preference name providers by these keys in any
     * case.
     */
    public static final String AD_PROVIDER_ADMARVEL = "admarvel";
    public static final String AD_PROVIDER_ADMOB = "adMob";
    public static final String AD_PROVIDER_ADMOB_MEDIATION = "admob-ammed";
    public static final String AD_PROVIDER_ADMOB_O7MEDIATION = "admob-o7med";
    public static final String AD_PROVIDER_ADX = "adx";
    public static final String AD_PROVIDER_DOMOB = "domob";
    public static final String AD_PROVIDER_DOMOB_O7MEDIATION = "domob-o7med";
    public static final String AD_PROVIDER_FB = "facebook";
    public static final String AD_PROVIDER_FB_O7MEDIATION = "facebook-o7med";
    public static final String AD_PROVIDER_INMOBI = "InMobi";
    public static final String AD_PROVIDER_INMOBI_O7MEDIATION = "inmobi-o7med";
    public static final String AD_PROVIDER_MILLENIAL_MEDIA = "MillenialMedia";
    public static final String AD_PROVIDER_MILLENIAL_MEDIA_O7MEDIATION = "millenialmedia-o7med";
    public static final String AD_PROVIDER_MILLENIAL_MEDIA_PREMIUM = "MillenialMedia-premium";
    /**
     * Same strings as the two constants above, so either spelling finds the same registry entry.
     */
    public static final String AD_PROVIDER_MILLENNIAL_MEDIA = "MillenialMedia";
    public static final String AD_PROVIDER_MILLENNIAL_MEDIA_PREMIUM = "MillenialMedia-premium";
    public static final String AD_PROVIDER_MOPUB = "mopub";
    public static final String AD_PROVIDER_MOPUB_O7MEDIATION = "mopub-o7med";
    public static final String AD_PROVIDER_TORROZA = "torroza";
    public static final String AD_PROVIDER_TORROZA_O7MEDIATION = "torroza-o7med";
    public static final String AD_PROVIDER_TORROZA_RTB = "torroza-rtb";
    public static final String AD_PROVIDER_O7OFFLINE = "o7offline";
    public static final String AD_PROVIDER_OUTFIT7 = "outfit7";
    public static final String AD_PROVIDER_SMARTMAD = "madhouse";
    /**
     * Matches the literal name that loadAdStats and storeAdStats pass when reading and writing the
     * saved statistics.
     */
    private static final String AD_STATS_FILE_NAME = "com.ixtenix.talkingfriends.ad.AdManager.AdStats";
    /**
     * Values stored under ageGateResponse; setAgeGateState lets CANCELLED overwrite only
     * NEVER_USED, and getAgeGateState reads NEVER_USED when nothing has been stored.
     */
    public static final int AGE_GATE_CANCELLED = 3;
    public static final int AGE_GATE_FAILED = 2;
    public static final int AGE_GATE_NEVER_USED = 0;
    public static final int AGE_GATE_PASSED = 1;
    /**
     * This value and GRID_ORDER are the marker choices of the bannerProvidersManualList
     * preference; setupS2S keeps both as the first two entries of availableProviders.
     */
    public static final String ALL_AVAILABLE = "All available";
    /**
     * Starting load timeout in milliseconds; setup replaces AD_REFRESH_TIMEOUT with the configured
     * adLoadTimeout times 1000.
     */
    private static final long FIXED_AD_REFRESH_TIMEOUT = 10000;
    public static final String GRID_ORDER = "Grid defined";
    public static final boolean IS_FAKE = false;
    /**
     * Wait used when no provider produced an ad, when the shown ad is offline, or when the device
     * has no network.
     */
    private static final long NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL = 5000;
    /**
     * Passed as the ad type to provider constructors for the mediation keys registered in
     * registerProviders.
     */
    static final int ADTYPE_ADMOB_MEDIATION = -1;
    static final int ADTYPE_O7_MEDIATION = -2;
    private static final String TAG;
    /**
     * Shared by all instances: each constructor overwrites it, and the static helpers and AdStats
     * reach the activity, preferences and manager through it.
     */
    private static AdManagerCallback adManagerCallback;
    /**
     * Choices for the manual provider preference; setupS2S appends one s2s:name entry per S2S
     * provider and re-sorts, keeping the two marker entries in front.
     */
    public static String[] availableProviders = {
        GRID_ORDER, 
        ALL_AVAILABLE, 
        AD_PROVIDER_ADMOB, 
        AD_PROVIDER_INMOBI, 
        AD_PROVIDER_MILLENIAL_MEDIA, 
        AD_PROVIDER_MILLENIAL_MEDIA_PREMIUM, 
        AD_PROVIDER_O7OFFLINE, 
        AD_PROVIDER_OUTFIT7, 
        AD_PROVIDER_SMARTMAD, 
        AD_PROVIDER_DOMOB, 
        AD_PROVIDER_MOPUB, 
        AD_PROVIDER_TORROZA, 
        AD_PROVIDER_TORROZA_RTB, 
        AD_PROVIDER_FB, 
        AD_PROVIDER_ADX, 
        AD_PROVIDER_ADMARVEL};
    /**
     * Millisecond timings that setup recomputes from the configuration, which gives them in
     * seconds; the static block holds the values used until then.
     */
    public static long AD_REFRESH_TIMEOUT;
    public static long INTERSTITIAL_AD_REFRESH_TIMEOUT;
    private static long AD_MINIMAL_SHOW_DURATION_MILLIS;
    static long AD_REFRESH_INTERVAL;
    /**
     * A value of -1 is replaced by AD_REFRESH_INTERVAL in setup; AD_SLEEP_BEFORE_NEXT_CYCLE below
     * zero turns off the early restart in queueAd.
     */
    private static long AD_NEXT_LOAD_INTERVAL;
    private static long AD_INITIAL_LOAD_INTERVAL;
    private static long AD_SLEEP_BEFORE_NEXT_CYCLE;
    /**
     * Single looper thread shared by all instances; start posts showInitialOfflineAd and then the
     * AdRoller loop to it.
     */
    private static final HandlerThread handlerThread;
    private static Handler handler;
    /**
     * Counts start calls across instances; only the first one sizes the container and shows the
     * offline ad.
     */
    private static int nRunning;
    /**
     * S2S entries that setup merges into the priority list in debug mode.
     */
    private static List<String> _s2sProviders;
    @Deprecated
    public static List<String> s2sProviders;
    /**
     * Providers tried in the current round when ad cycling is on; queueAd skips them, and
     * AdRoller.run clears the set once a pass yields no ad while ads are visible and the banner is
     * not expanded.
     */
    private static Set<AdProvider> lastAdProviders;
    private static final HandlerThread bannerHandlerThread;
    public static Handler bannerHandler;
    /**
     * Container size in layout units (pixels divided by density) and in pixels, filled once by
     * measureAdView; a width of zero means not measured yet.
     */
    private int adHeightLP;
    private int adHeightPX;
    private int adWidthLP;
    private int adWidthPX;
    /**
     * Label height last reported to adLabelListener; notifyAdLabelChange calls the listener only
     * when the height changes.
     */
    private int currAdLabelHeight;
    /**
     * Set by callers; adjustAdLabel treats zero as no label and otherwise uses it as the
     * container's top margin when ads are at the bottom.
     */
    public int adLabelHeight;
    private Object measureMonitor = new Object();
    private AdInterfaces.AdLabelListener adLabelListener;
    public boolean adsAtBottom;
    /**
     * Configuration loaded by setup; it is null until setupAdProviders has run, which several
     * methods below check.
     */
    private JSONResponse jsonResponse;
    /**
     * Provider now on screen; showInitialOfflineAd and AdRoller.run replace it after calling
     * onHide on the previous one.
     */
    private AdProvider currAdProvider;
    /**
     * Registry from lower-cased key to the provider instances for that key, the 728-wide instance
     * first when the container is at least 728 units wide.
     */
    Map<String, List<AdProvider>> registeredProviders;
    /**
     * Ordered providers for the roller; setupAdProviders rebuilds it and getAdProviders copies it,
     * both while holding the list's own monitor.
     */
    private List<AdProvider> adProviders;
    /**
     * Created once on the UI thread by start; while it is set no second roller is created.
     */
    private AdRoller adRefresher;
    private Toast toast;
    /**
     * Number of roller loop passes since newSession.
     */
    private int nCycle;
    /**
     * Guards nResumed, isHidden and forceLoadNewAd; sleepCond is signalled by showAds, hideAds and
     * onResume so the roller rechecks them.
     */
    private Lock sleepLock = new ReentrantLock();
    private Condition sleepCond = sleepLock.newCondition();
    private boolean forceLoadNewAd;
    /**
     * Balance of onResume over onPause calls; ads count as visible only while it is above zero and
     * isHidden is false.
     */
    private int nResumed;
    /**
     * Starts true, so the roller loads nothing until showAds runs.
     */
    private boolean isHidden = true;
    /**
     * While set, queueAd returns without loading and the roller waits
     * NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL before trying again.
     */
    private boolean bannerExpanded;
    /**
     * Serialises loading, storing and updating of adStats.
     */
    private Object adStatsMonitor = new Object();
    private AdStats adStats;
    
    static {
        TAG = AdManager.class.getName();
        AD_REFRESH_TIMEOUT = FIXED_AD_REFRESH_TIMEOUT;
        INTERSTITIAL_AD_REFRESH_TIMEOUT = AD_REFRESH_TIMEOUT;
        AD_MINIMAL_SHOW_DURATION_MILLIS = 10000;
        AD_REFRESH_INTERVAL = 30000;
        AD_NEXT_LOAD_INTERVAL = -1;
        AD_INITIAL_LOAD_INTERVAL = -1;
        AD_SLEEP_BEFORE_NEXT_CYCLE = -1;
        AdManager.lastAdProviders = new HashSet<AdProvider>();
        // Both looper threads are started at class load, so handler and bannerHandler accept posts
        // as soon as the class is used.
        bannerHandlerThread = new HandlerThread("BannerHandlerThread");
        AdManager.bannerHandlerThread.start();
        AdManager.bannerHandler = new Handler(AdManager.bannerHandlerThread.getLooper());
        handlerThread = new HandlerThread("AdManagerHandlerThread");
        AdManager.handlerThread.start();
        AdManager.handler = new Handler(AdManager.handlerThread.getLooper());
        // Entries in the form s2s:name:field:parameters, the layout parseS2SName splits.
        _s2sProviders = new ArrayList<String>(Arrays.asList("s2s:adjapon:2:{\"zoneid\":\"\"}", 
                "s2s:adsyolo:2:{\"appid\":\"ADSYOLO_APP_ID\"}", 
                "s2s:lifestreet:2:{\"tagid\":\"LIFESTREET_TAG_ID\"}", 
                "s2s:nasmedia:2:{\"app+key\":\"\"}", 
                "s2s:pml:4:{\"placement\":\"PML_PLACEMENT_ID\"}", 
                "s2s:smaato:4:{\"adSpace\":\"SMAATO_AD_SPACE_ID\", \"pub\":\"SMAATO_PUBLISHER_ID\"}", 
                "s2s:tapsense:5:{\"ad_unit_id\":\"TAPSENSE_AD_UNIT_ID\"}", 
                "s2s:todacell:4:{\"pubID\":\"\", \"siteID\":\"\"}", 
                "s2s:vserv:4:{\"adSpot\":\"VSERV_AD_SPOT_ID\"}", 
                "s2s:wapstart:4:{\"sid\":\"WAPSTART_SITE_ID\"}", 
                "s2s:dmg:4:{\"id\":\"\"}"));
    }
    
    /**
     * Stores the callback before loadAdStats, which reads through it. The size fields stay at
     * zero, so the first size getter measures the container; providers are not registered until
     * setupAdProviders runs.
     */
    public AdManager(final AdManagerCallback adManagerCallback, final int adWidthLP, final int adHeightLP) {
        super();
        TorrozaSetup.setup();
        FunNetworks.setBuild("free");
        AdManager.adManagerCallback = adManagerCallback;
        this.registeredProviders = new HashMap<String, List<AdProvider>>();
        this.loadAdStats();
    }
    
    public RelativeLayout getAdContainer() {
        // Looks the view up on every call, so it needs the callback activity's current layout to
        // contain it.
        return (RelativeLayout)AdManager.adManagerCallback.getActivity().findViewById(R.id.activead);
    }
    
    /**
     * Measures the container once and caches its width and height in pixels and layout units; once
     * adWidthLP is above zero later calls return at once. Off the UI thread the caller blocks
     * until the measuring runnable finishes on the UI thread.
     */
    private void measureAdView() {
        synchronized (this.measureMonitor) {
            if (this.adWidthLP <= 0) {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (AdManager.this.adWidthLP <= 0) {
                                final Display defaultDisplay = AdManager.adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
                                final View adContainer = AdManager.this.getAdContainer();
                                try {
                                    adContainer.measure(defaultDisplay.getWidth(), defaultDisplay.getHeight());
                                }
                                catch (IllegalStateException ex) {
                                    // Measurement failed; the fields stay at zero, so the next
                                    // getter call tries again.
                                    return;
                                }
                                final DisplayMetrics metrics = new DisplayMetrics();
                                defaultDisplay.getMetrics(metrics);
                                AdManager.this.adWidthPX = adContainer.getMeasuredWidth();
                                AdManager.this.adHeightPX = adContainer.getMeasuredHeight();
                                // Math.round on the density ratio: 1080 px at density 3.0 gives
                                // 360, and 1081 px also gives 360.
                                AdManager.this.adWidthLP = Math.round(adContainer.getMeasuredWidth() / metrics.density);
                                AdManager.this.adHeightLP = Math.round(adContainer.getMeasuredHeight() / metrics.density);
                            }
                        }
                        finally {
                            // The waiting caller is woken however the measurement ends.
                            synchronized (AdManager.this.measureMonitor) {
                                AdManager.this.measureMonitor.notify();
                            }
                        }
                    }
                };
                // On the UI thread the runnable runs inline, since waiting here would block the
                // thread that has to run it.
                if (Util.isOnUiThread()) {
                    runnable.run();
                }
                else {
                    AdManager.adManagerCallback.getActivity().runOnUiThread(runnable);
                    // The caller holds measureMonitor from before posting until wait releases it,
                    // and the runnable's notify needs that monitor, so the notify cannot fire
                    // before the wait has begun.
                    try {
                        this.measureMonitor.wait();
                    }
                    catch (InterruptedException ex) {}
                }
            }
        }
    }
    
    /**
     * Each size getter can block a background caller until the UI thread has measured the
     * container.
     */
    public int getAdWidthLP() {
        this.measureAdView();
        return this.adWidthLP;
    }
    
    public int getAdHeightLP() {
        this.measureAdView();
        return this.adHeightLP;
    }
    
    public int getAdWidthPX() {
        this.measureAdView();
        return this.adWidthPX;
    }
    
    public int getAdHeightPX() {
        this.measureAdView();
        return this.adHeightPX;
    }
    
    public void onAdLayout() {
        // Nothing is laid out before the first ad has been shown.
        if (this.currAdProvider != null) {
            this.adjustAdLabel(this.currAdProvider);
        }
    }
    
    public void registerAdLabelListener(final AdInterfaces.AdLabelListener adLabelListener) {
        this.adLabelListener = adLabelListener;
    }
    
    /**
     * Example: with 0 stored, a call with 40 stores 40 and calls the listener; a second call with
     * 40 does nothing.
     */
    private void notifyAdLabelChange(final int currAdLabelHeight) {
        if (currAdLabelHeight != this.currAdLabelHeight) {
            this.currAdLabelHeight = currAdLabelHeight;
            if (this.adLabelListener != null) {
                this.adLabelListener.adLabelHeightChanged(currAdLabelHeight);
            }
        }
    }
    
    /**
     * Looks up the label and root container on the UI thread, then either hides the label, when
     * the configuration turns it off outside debug mode, or positions it next to the banner and
     * reports its height. jsonResponse is read without a null check, so setup must have run first.
     */
    public void adjustAdLabel(final AdProvider adProvider) {
        final boolean useAdLabelMargin = adProvider.useAdLabelMargin();
        final class AdLabelViews
        {
            View adLabelContainer;
            O7AdContainer rootAdContainer;
        }
        final AdLabelViews adLabelViews = new AdLabelViews();
        // Activity.runOnUiThread runs the runnable at once on the UI thread; the monitor is
        // reentrant, so the inner synchronized block does not block there and no wait is needed.
        synchronized (adLabelViews) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adLabelViews.adLabelContainer = AdManager.adManagerCallback.getActivity().findViewById(R.id.adLabelContainer);
                    adLabelViews.rootAdContainer = (O7AdContainer)AdManager.adManagerCallback.getActivity().findViewById(R.id.adLayout);
                    synchronized (adLabelViews) {
                        adLabelViews.notify();
                    }
                }
            });
            // Off the UI thread the caller already holds adLabelViews when posting, so the
            // runnable's notify cannot come before this wait.
            if (!Util.isOnUiThread()) {
                try {
                    adLabelViews.wait();
                }
                catch (InterruptedException ex) {}
            }
        }
        if (!this.jsonResponse.adLabel && !this.isInDebugMode()) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adLabelViews.adLabelContainer.setVisibility(View.GONE);
                    adLabelViews.rootAdContainer.calcLayout();
                }
            });
            this.notifyAdLabelChange(0);
        }
        else {
            // Read once into a local so every step below uses the same value.
            final int adLabelHeight = this.adLabelHeight;
            if (adLabelHeight == 0) {
                this.notifyAdLabelChange(0);
            }
            else {
                final View adContainer = this.getAdContainer();
                final Display defaultDisplay = this.getActivity().getWindowManager().getDefaultDisplay();
                final DisplayMetrics metrics = new DisplayMetrics();
                defaultDisplay.getMetrics(metrics);
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)adContainer.getLayoutParams();
                final RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams)adLabelViews.adLabelContainer.getLayoutParams();
                // With ads at the bottom the container is pushed down by the label height, leaving
                // room for the label above it.
                layoutParams.topMargin = (this.adsAtBottom ? adLabelHeight : 0);
                final int providerWidth = (int)(adProvider.getWidth() * metrics.density);
                // Height is 90 units for 728-wide providers and 50 otherwise, scaled by density;
                // at density 2.0 a 320-wide provider gives 100 px.
                final int providerHeight = (int)((adProvider.getWidth() == 728) ? (90 * metrics.density) : (50 * metrics.density));
                final int width = layoutParams.width;
                final int height = layoutParams.height;
                // At the bottom the label's top margin is the container height minus the banner
                // height; otherwise it is the banner height.
                final int labelOffset = this.adsAtBottom ? (height - providerHeight) : providerHeight;
                // Half the width difference, negated: a 640 px banner in a 1080 px container gives
                // (640 - 1080) / 2 * -1 = 220.
                final int leftMargin = (providerWidth - width) / 2 * -1;
                // Providers that do not use the label margin get zero offsets, leaving the label
                // at its layout position.
                final int topMargin = useAdLabelMargin ? labelOffset : 0;
                final int labelLeftMargin = useAdLabelMargin ? leftMargin : 0;
                // The parameter objects are changed here and the layout pass is requested on the
                // UI thread below.
                labelParams.topMargin = topMargin;
                labelParams.bottomMargin = -topMargin;
                labelParams.leftMargin = labelLeftMargin;
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adLabelViews.adLabelContainer.setVisibility(View.VISIBLE);
                        adLabelViews.adLabelContainer.requestLayout();
                        adContainer.requestLayout();
                        adLabelViews.rootAdContainer.calcLayout();
                    }
                });
                this.notifyAdLabelChange(adLabelHeight);
            }
        }
    }
    
    private void setupAdContainer() {
        this.setupAdContainer(0, 0);
    }

    private boolean hardwareAccelOff;

    /**
     * Sets the container to the given pixel width, or to the full screen width for zero, with a
     * banner height chosen from that width; the label view gets the same height.
     */
    private void setupAdContainer(final int width, final int height) {
        final View adContainer = this.getAdContainer();

        // setLayerType exists from API 11; the software layer type is set once per
        // instance, guarded by hardwareAccelOff.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !this.hardwareAccelOff) {
            this.hardwareAccelOff = true;
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            });
        }
        final Display defaultDisplay = this.getActivity().getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)adContainer.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.width = ((width == 0) ? metrics.widthPixels : width);
        // At density 2.0, widths of 1456 px or more get 180 px and narrower ones 100 px.
        layoutParams.height = (int)((layoutParams.width >= 728.0f * metrics.density) ? (90.0f * metrics.density) : (50.0f * metrics.density));
        final O7AdLabelImageView adLabel = (O7AdLabelImageView)AdManager.adManagerCallback.getActivity().findViewById(R.id.adLabel);
        adLabel.labelHeight = layoutParams.height;
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adContainer.requestLayout();
                adLabel.requestLayout();
            }
        });
    }
    
    public boolean isAgeGateOptIn() {
        // Reads the "prefs" file; false when the flag was never stored.
        return this.getActivity().getSharedPreferences("prefs", 0).getBoolean("adsAgeGateOptIn", false);
    }
    
    public static AdManagerCallback getAdManagerCallback() {
        return AdManager.adManagerCallback;
    }
    
    public Activity getActivity() {
        return AdManager.adManagerCallback.getActivity();
    }
    
    public void softResume() {
        AdManager.adManagerCallback.softResume();
    }
    
    public void softPause() {
        AdManager.adManagerCallback.softPause();
    }
    
    public boolean isAppSoftPaused() {
        return AdManager.adManagerCallback.isAppSoftPaused();
    }
    
    public boolean isInDebugMode() {
        return AdManager.adManagerCallback.isInDebugMode();
    }
    
    public void removeOtherViews() {
        AdManager.adManagerCallback.removeOtherViews();
    }
    
    public void houseAdClicked() {
        AdManager.adManagerCallback.houseAdClicked();
    }
    
    public void incMenuDisabled() {
        AdManager.adManagerCallback.incMenuDisabled();
    }
    
    public void decMenuDisabled() {
        AdManager.adManagerCallback.decMenuDisabled();
    }
    
    boolean useMoPubFailOverURL() {
        // True before any configuration is loaded; afterwards the configuration's ad flag decides.
        return this.jsonResponse == null || this.jsonResponse.ad.adUseMoPubFailOverURL;
    }
    
    /**
     * Returns a copy, so callers can change it without touching the configuration, and an empty
     * list without configuration. In debug mode two template bases are inserted at the front of
     * the configured list itself, the second inserted ending up first, and this insertion repeats
     * on each call.
     */
    List<String> getS2STemplateURLs() {
        if (AdManager.adManagerCallback.isInDebugMode() && this.jsonResponse != null) {
            if (this.jsonResponse.ad.s2sTemplateURLs == null) {
                this.jsonResponse.ad.s2sTemplateURLs = new ArrayList<String>();
            }
            this.jsonResponse.ad.s2sTemplateURLs.add(0, "http://s2s.example/s2s/templates/");
            this.jsonResponse.ad.s2sTemplateURLs.add(0, "http://192.168.7.164/templates/");
        }
        return (this.jsonResponse == null) ? new ArrayList<String>() : new ArrayList<String>(this.jsonResponse.ad.s2sTemplateURLs);
    }

    /**
     * Returns the newer of the last known GPS and network fixes, the one available if only one is,
     * or null when neither is or no callback is set. A missing permission or unknown location
     * provider leaves that source null instead of throwing.
     */
    public Location getLocation() {
        Location location = null;
        if (AdManager.adManagerCallback != null) {
            final LocationManager locationManager = (LocationManager)AdManager.adManagerCallback.getActivity().getSystemService("location");
            Location gpsLocation = null;
            try {
                gpsLocation = locationManager.getLastKnownLocation("gps");
            }
            catch (SecurityException ex) {}
            catch (IllegalArgumentException ex) {}
            Location networkLocation = null;
            try {
                networkLocation = locationManager.getLastKnownLocation("network");
            }
            catch (SecurityException ex) {}
            catch (IllegalArgumentException ex) {}
            new StringBuilder().append("gpsLocation = ").append(gpsLocation);
            if (gpsLocation != null || networkLocation != null) {
                if (gpsLocation == null || networkLocation == null) {
                    if (gpsLocation != null) {
                        location = gpsLocation;
                    }
                    else {
                        location = networkLocation;
                    }
                }
                else {
                    new StringBuilder().append("networkLocation = ").append(networkLocation).append(", tm = ").append(new Date(networkLocation.getTime()));
                    // Equal fix times pick the network fix.
                    if (gpsLocation.getTime() > networkLocation.getTime()) {
                        location = gpsLocation;
                    }
                    else {
                        location = networkLocation;
                    }
                }
            }
        }
        return location;
    }
    
    /**
     * Merges providers into the list into. An entry whose normalised name is already present
     * replaces the first match in place, keeping its position; otherwise it is appended. Example:
     * into {"A", "s2s:net:2:{}"} and providers {"s2s:net:4:{}"} give {"A", "s2s:net:4:{}"}.
     */
    public static void addOrReplaceProviders(final List<String> providers, final List<String> into) {
    providerLoop:
        for (final String provider : providers) {
            final String normalised = normaliseProvider(provider);
            for (int i = 0; i < into.size(); ++i) {
                if (normaliseProvider(into.get(i)).equals(normalised)) {
                    into.set(i, provider);
                    continue providerLoop;
                }
            }
            // Reached only when nothing matched; a later duplicate in providers then replaces this
            // appended entry.
            into.add(provider);
        }
    }
    
    /**
     * Loads the stored configuration, or defaults when reading fails or finds nothing, and turns
     * its second-based fields into the static millisecond timings. Debug mode shortens the refresh
     * interval to 10 s and merges the built-in S2S entries into the priority list.
     */
    private void setup() {
        try {
            this.jsonResponse = Util.readJsonObject(AdManager.adManagerCallback.getActivity(), "jsonResponse", JSONResponse.class);
        }
        catch (IOException ex) {}
        if (this.jsonResponse == null) {
            this.jsonResponse = new JSONResponse();
        }
        // Computed before setupAdMedTestMaybe, so a test timeout override changes
        // AD_REFRESH_TIMEOUT below but not this value.
        INTERSTITIAL_AD_REFRESH_TIMEOUT = 1000L * this.jsonResponse.adLoadTimeout;
        this.setupAdMedTestMaybe();
        this.showAdProviderList();
        AD_REFRESH_INTERVAL = 1000L * this.jsonResponse.adRefreshInterval;
        AD_REFRESH_TIMEOUT = 1000L * this.jsonResponse.adLoadTimeout;
        new StringBuilder().append("AD_REFRESH_TIMEOUT = ").append(AD_REFRESH_TIMEOUT);
        // Converted to milliseconds in place on the configuration object: 5 becomes 5000.
        this.jsonResponse.adParallelWaitTime *= 1000;
        AD_MINIMAL_SHOW_DURATION_MILLIS = 1000L * this.jsonResponse.ad.adMinimalShowDuration;
        if (AdManager.adManagerCallback.isInDebugMode()) {
            AD_REFRESH_INTERVAL = 10000;
        }
        if (this.isInDebugMode()) {
            if (this.jsonResponse.adProviderPriority == null) {
                this.jsonResponse.adProviderPriority = new ArrayList<String>();
            }
            addOrReplaceProviders(AdManager._s2sProviders, this.jsonResponse.adProviderPriority);
        }
        AD_NEXT_LOAD_INTERVAL = 1000L * this.jsonResponse.ad.adNextLoadInterval;
        // Negative values or values above the refresh interval fall back to it: with a 30 s
        // interval, -1 and 45 s both become 30000, while 20 s stays 20000.
        if (AD_NEXT_LOAD_INTERVAL < 0L || AD_NEXT_LOAD_INTERVAL > AD_REFRESH_INTERVAL) {
            AD_NEXT_LOAD_INTERVAL = AD_REFRESH_INTERVAL;
        }
        AD_INITIAL_LOAD_INTERVAL = 1000L * this.jsonResponse.ad.adInitialLoadInterval;
        if (AD_INITIAL_LOAD_INTERVAL < 0L || AD_INITIAL_LOAD_INTERVAL > AD_REFRESH_INTERVAL) {
            AD_INITIAL_LOAD_INTERVAL = AD_REFRESH_INTERVAL;
        }
        // Not clamped: the default -1 gives -1000, which turns off the early restart in queueAd.
        AD_SLEEP_BEFORE_NEXT_CYCLE = 1000L * this.jsonResponse.ad.sleepBeforeNextCycle;
    }
    
    /**
     * Debug-only toast listing the priority list; it calls getAdHeightPX on the UI thread, where
     * measuring runs inline.
     */
    private void showAdProviderList() {
        if (AdManager.adManagerCallback.isInDebugMode()) {
            AdManager.adManagerCallback.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Toast toast = Toast.makeText(AdManager.adManagerCallback.getActivity().getApplicationContext(), "", Toast.LENGTH_LONG);
                    toast.setGravity(49, 0, AdManager.this.getAdHeightPX());
                    toast.setText("Ad providers: " + AdManager.this.jsonResponse.adProviderPriority);
                    toast.show();
                }
            });
        }
    }
    
    /**
     * Applies the test priority list, and its timeout when that is non-zero, only for containers
     * under 728 units wide; getAdWidthLP may block until the container is measured.
     */
    private void setupAdMedTestMaybe() {
        if (!this.jsonResponse.adMedTestAdProviderPriority.isEmpty() && this.getAdWidthLP() < 728) {
            this.jsonResponse.adProviderPriority = this.jsonResponse.adMedTestAdProviderPriority;
            if (this.jsonResponse.adMedTestAdLoadTimeout != 0) {
                this.jsonResponse.adLoadTimeout = this.jsonResponse.adMedTestAdLoadTimeout;
            }
            new StringBuilder().append("adMedTestAdProviderPriority = ").append(this.jsonResponse.adMedTestAdProviderPriority);
            new StringBuilder().append("adMedTestAdLoadTimeout = ").append(this.jsonResponse.adMedTestAdLoadTimeout);
        }
    }
    
    /**
     * Shows the first offline provider straight after start; it relies on registerProviders always
     * registering the offline key. If requestFreshAd fails, the current ad stays on screen.
     */
    private void showInitialOfflineAd() {
        final AdProvider adProvider = this.registeredProviders.get(AD_PROVIDER_O7OFFLINE.toLowerCase()).get(0);
        if (adProvider != null) {
            adProvider.setup();
            if (adProvider.requestFreshAd()) {
                if (this.currAdProvider != null) {
                    this.currAdProvider.onHide(adProvider);
                }
                adProvider.onShow();
                this.adjustAdLabel(this.currAdProvider = adProvider);
            }
        }
    }
    
    /**
     * Splits at the first colon: the text after it becomes the URL, and a prefix ending in p sets
     * the second setURL argument. Example: abcp:rest gives rest and true, abc:rest gives rest and
     * false. Without a colon substring throws, and every caller in this class catches that.
     */
    public static void setupO7AdProvider(final String entry, final O7AdProvider o7AdProvider) {
        final int index = entry.indexOf(":");
        final String prefix = entry.substring(0, index);
        o7AdProvider.setURL(entry.substring(index + 1), prefix.endsWith("p"));
    }
    
    /**
     * Fills registeredProviders, once per instance, creating a 728-wide instance ahead of the
     * 320-wide one when the container is at least 728 units wide. Keys whose identifiers in
     * AdParams are null get no instance; some such keys are then left out, while several mediation
     * keys are stored with an empty list. Mediation keys are registered only for narrower
     * containers.
     */
    private void registerProviders() {
        final List<AdProvider> adMobProviders = new ArrayList<AdProvider>();
        if (this.getAdWidthLP() >= 728) {
            adMobProviders.add(new AmAdProvider(this, 728, AmAdProvider.ADTYPE_ORDINARY));
        }
        adMobProviders.add(new AmAdProvider(this, 320, AmAdProvider.ADTYPE_ORDINARY));
        this.registeredProviders.put(AD_PROVIDER_ADMOB.toLowerCase(), adMobProviders);
        final List<AdProvider> adXProviders = new ArrayList<AdProvider>();
        if (this.getAdWidthLP() >= 728 && AdParams.AdMob.adXBannerID != null) {
            adXProviders.add(new AmAdProvider(this, 728, AmAdProvider.ADTYPE_ADX));
        }
        if (AdParams.AdMob.adXBannerID != null) {
            adXProviders.add(new AmAdProvider(this, 320, AmAdProvider.ADTYPE_ADX));
        }
        if (adXProviders.size() != 0) {
            this.registeredProviders.put(AD_PROVIDER_ADX.toLowerCase(), adXProviders);
        }
        final List<AdProvider> o7OfflineProviders = new ArrayList<AdProvider>();
        // Exactly one offline instance, wide or narrow.
        if (this.getAdWidthLP() >= 728) {
            o7OfflineProviders.add(new O7OffLineAdProvider(this, 728));
        }
        else {
            o7OfflineProviders.add(new O7OffLineAdProvider(this, 320));
        }
        this.registeredProviders.put(AD_PROVIDER_O7OFFLINE.toLowerCase(), o7OfflineProviders);
        final List<AdProvider> torrozaProviders = new ArrayList<AdProvider>();
        if (this.getAdWidthLP() >= 728) {
            torrozaProviders.add(new TorrozaAdProvider(this, 728, TorrozaAdProvider.ADTYPE_ORDINARY));
        }
        torrozaProviders.add(new TorrozaAdProvider(this, 320, TorrozaAdProvider.ADTYPE_ORDINARY));
        this.registeredProviders.put(AD_PROVIDER_TORROZA.toLowerCase(), torrozaProviders);
        final List<AdProvider> torrozaRtbProviders = new ArrayList<AdProvider>();
        if (this.getAdWidthLP() >= 728) {
            torrozaRtbProviders.add(new TorrozaAdProvider(this, 728, TorrozaAdProvider.ADTYPE_RTB));
        }
        torrozaRtbProviders.add(new TorrozaAdProvider(this, 320, TorrozaAdProvider.ADTYPE_RTB));
        this.registeredProviders.put(AD_PROVIDER_TORROZA_RTB.toLowerCase(), torrozaRtbProviders);
        final List<AdProvider> smartMadProviders = new ArrayList<AdProvider>();
        if (this.getAdWidthLP() >= 728) {
            smartMadProviders.add(new SmartMadProvider(this, 728));
        }
        smartMadProviders.add(new SmartMadProvider(this, 320));
        this.registeredProviders.put(AD_PROVIDER_SMARTMAD.toLowerCase(), smartMadProviders);
        final List<AdProvider> outfit7Providers = new ArrayList<AdProvider>();
        if (this.getAdWidthLP() >= 728) {
            final O7AdProvider o7AdProvider728 = new O7AdProvider(this, 728);
            try {
                setupO7AdProvider("outfit7p:http://apps.example/ad/ad.jsp?udid=" + Util.getUniqueUserID(AdManager.adManagerCallback.getActivity()) + "&devel=true", o7AdProvider728);
                // The key is stored only after setupO7AdProvider succeeds, so it stays
                // unregistered when both instances fail to configure.
                this.registeredProviders.put(AD_PROVIDER_OUTFIT7.toLowerCase(), outfit7Providers);
                outfit7Providers.add(o7AdProvider728);
            }
            catch (Exception ex) {}
        }
        final O7AdProvider o7AdProvider320 = new O7AdProvider(this, 320);
        try {
            setupO7AdProvider("outfit7p:http://apps.example/ad/ad.jsp?udid=" + Util.getUniqueUserID(AdManager.adManagerCallback.getActivity()) + "&devel=true", o7AdProvider320);
            this.registeredProviders.put(AD_PROVIDER_OUTFIT7.toLowerCase(), outfit7Providers);
            outfit7Providers.add(o7AdProvider320);
        }
        catch (Exception ex) {}
        final List<AdProvider> mmProviders = new ArrayList<AdProvider>();
        if (this.getAdWidthLP() >= 728) {
            mmProviders.add(new MMAdProvider(this, 728, MMAdProvider.ADTYPE_ORDINARY));
        }
        mmProviders.add(new MMAdProvider(this, 320, MMAdProvider.ADTYPE_ORDINARY));
        this.registeredProviders.put(AD_PROVIDER_MILLENIAL_MEDIA.toLowerCase(), mmProviders);
        if (MMAdProvider.havePremium()) {
            final List<AdProvider> mmPremiumProviders = new ArrayList<AdProvider>();
            if (this.getAdWidthLP() >= 728) {
                mmPremiumProviders.add(new MMAdProvider(this, 728, MMAdProvider.ADTYPE_PREMIUM));
            }
            mmPremiumProviders.add(new MMAdProvider(this, 320, MMAdProvider.ADTYPE_PREMIUM));
            this.registeredProviders.put(AD_PROVIDER_MILLENIAL_MEDIA_PREMIUM.toLowerCase(), mmPremiumProviders);
        }
        final List<AdProvider> inMobiProviders = new ArrayList<AdProvider>();
        inMobiProviders.add(new InMobiAdProvider(this, 320, InMobiAdProvider.ADTYPE_ORDINARY));
        this.registeredProviders.put(AD_PROVIDER_INMOBI.toLowerCase(), inMobiProviders);
        final List<AdProvider> doMobProviders = new ArrayList<AdProvider>();
        if (this.getAdWidthLP() >= 728 && AdParams.DoMob.banner728ID != null) {
            doMobProviders.add(new DoMobAdProvider(this, 728, DoMobAdProvider.ADTYPE_ORDINARY));
        }
        doMobProviders.add(new DoMobAdProvider(this, 320, DoMobAdProvider.ADTYPE_ORDINARY));
        this.registeredProviders.put(AD_PROVIDER_DOMOB.toLowerCase(), doMobProviders);
        final List<AdProvider> moPubProviders = new ArrayList<AdProvider>();
        if (this.getAdWidthLP() >= 728 && AdParams.MoPub.bannerUnit728x90ID != null) {
            moPubProviders.add(new MoPubAdProvider(this, 728, MoPubAdProvider.ADTYPE_ORDINARY));
        }
        moPubProviders.add(new MoPubAdProvider(this, 320, MoPubAdProvider.ADTYPE_ORDINARY));
        this.registeredProviders.put(AD_PROVIDER_MOPUB.toLowerCase(), moPubProviders);
        final List<AdProvider> fbProviders = new ArrayList<AdProvider>();
        if (this.getAdWidthLP() >= 728 && AdParams.FBAds.banner728x90ID != null) {
            fbProviders.add(new FBAdProvider(this, 728, FBAdProvider.ADTYPE_ORDINARY));
        }
        if (AdParams.FBAds.bannerID != null) {
            fbProviders.add(new FBAdProvider(this, 320, FBAdProvider.ADTYPE_ORDINARY));
        }
        if (fbProviders.size() != 0) {
            this.registeredProviders.put(AD_PROVIDER_FB.toLowerCase(), fbProviders);
        }
        final List<AdProvider> adMarvelProviders = new ArrayList<AdProvider>();
        if (this.getAdWidthLP() >= 728 && AdParams.AdMarvel.bannerSiteIdTablet != null) {
            adMarvelProviders.add(new AdmarvelAdProvider(this, 728));
        }
        if (AdParams.AdMarvel.bannerSiteId != null) {
            adMarvelProviders.add(new AdmarvelAdProvider(this, 320));
        }
        if (adMarvelProviders.size() != 0) {
            this.registeredProviders.put(AD_PROVIDER_ADMARVEL.toLowerCase(), adMarvelProviders);
        }
        if (this.getAdWidthLP() < 728) {
            final List<AdProvider> adMobMediationProviders = new ArrayList<AdProvider>();
            if (AdParams.AdMob.adMobBannerMediationID != null) {
                adMobMediationProviders.add(new AmAdProvider(this, 320, ADTYPE_ADMOB_MEDIATION));
            }
            if (adMobMediationProviders.size() != 0) {
                this.registeredProviders.put(AD_PROVIDER_ADMOB_MEDIATION.toLowerCase(), adMobMediationProviders);
            }
            final List<AdProvider> adMobO7MediationProviders = new ArrayList<AdProvider>();
            if (AdParams.AdMob.adMobO7BannerMediationID != null) {
                adMobO7MediationProviders.add(new AmAdProvider(this, 320, ADTYPE_O7_MEDIATION));
            }
            if (adMobO7MediationProviders.size() != 0) {
                this.registeredProviders.put(AD_PROVIDER_ADMOB_O7MEDIATION.toLowerCase(), adMobO7MediationProviders);
            }
            final List<AdProvider> doMobO7MediationProviders = new ArrayList<AdProvider>();
            if (AdParams.DoMob.adMobO7BannerMediationID != null) {
                doMobO7MediationProviders.add(new DoMobAdProvider(this, 320, ADTYPE_O7_MEDIATION));
            }
            if (doMobO7MediationProviders.size() != 0) {
                this.registeredProviders.put(AD_PROVIDER_DOMOB_O7MEDIATION.toLowerCase(), doMobO7MediationProviders);
            }
            final List<AdProvider> fbO7MediationProviders = new ArrayList<AdProvider>();
            if (AdParams.FBAds.adMobO7BannerMediationID != null) {
                fbO7MediationProviders.add(new FBAdProvider(this, 320, ADTYPE_O7_MEDIATION));
            }
            if (fbO7MediationProviders.size() != 0) {
                this.registeredProviders.put(AD_PROVIDER_FB_O7MEDIATION.toLowerCase(), fbO7MediationProviders);
            }
            final List<AdProvider> inMobiO7MediationProviders = new ArrayList<AdProvider>();
            if (AdParams.InMobi.adMobO7BannerMediationID != null) {
                inMobiO7MediationProviders.add(new InMobiAdProvider(this, 320, ADTYPE_O7_MEDIATION));
            }
            this.registeredProviders.put(AD_PROVIDER_INMOBI_O7MEDIATION.toLowerCase(), inMobiO7MediationProviders);
            final List<AdProvider> mmO7MediationProviders = new ArrayList<AdProvider>();
            if (AdParams.MillennialMedia.adMobO7BannerMediationID != null) {
                mmO7MediationProviders.add(new MMAdProvider(this, 320, ADTYPE_O7_MEDIATION));
            }
            this.registeredProviders.put(AD_PROVIDER_MILLENIAL_MEDIA_O7MEDIATION.toLowerCase(), mmO7MediationProviders);
            final List<AdProvider> moPubO7MediationProviders = new ArrayList<AdProvider>();
            if (AdParams.MoPub.adMobO7BannerMediationID != null) {
                moPubO7MediationProviders.add(new MoPubAdProvider(this, 320, ADTYPE_O7_MEDIATION));
            }
            this.registeredProviders.put(AD_PROVIDER_MOPUB_O7MEDIATION.toLowerCase(), moPubO7MediationProviders);
            final List<AdProvider> torrozaO7MediationProviders = new ArrayList<AdProvider>();
            if (AdParams.Torroza.adMobO7BannerMediationID != null) {
                torrozaO7MediationProviders.add(new TorrozaAdProvider(this, 320, ADTYPE_O7_MEDIATION));
            }
            this.registeredProviders.put(AD_PROVIDER_TORROZA_O7MEDIATION.toLowerCase(), torrozaO7MediationProviders);
        }
    }
    
    /**
     * Both arguments are ignored; this behaves like setupAdProviders().
     */
    public synchronized void setupAdProviders(final String adProvidersString, final boolean initAll) {
        this.setupAdProviders();
    }
    
    /**
     * Returns null for strings not starting with s2s:. s2s:net gives {s2s, net}, and s2s:net:4:{}
     * gives {s2s, net, 4, {}}, the last part being everything after the third separator. A name
     * with a separator but no field separator after it, such as s2s:net:4, makes substring throw.
     */
    public static String[] parseS2SName(final String s) {
        String[] array;
        if (!s.startsWith("s2s:")) {
            array = null;
        }
        else {
            final String rest = s.substring(4);
            if (rest.indexOf(58) == -1) {
                array = new String[] { "s2s", rest };
            }
            else {
                final String name = rest.substring(0, rest.indexOf(58));
                final String afterName = s.substring(("s2s:" + name + ":").length());
                final String field = afterName.substring(0, afterName.indexOf(58));
                array = new String[] { "s2s", name, field, s.substring(("s2s:" + name + ":" + field + ":").length()) };
            }
        }
        return array;
    }
    
    /**
     * Copies two S2S flags from the configuration, then registers one 320-wide S2SAdProvider per
     * s2s entry of the priority list under its lower-cased s2s:name key; a later entry with the
     * same name replaces the earlier provider.
     */
    private void setupS2S() {
        S2SAdProvider.useBuiltInBrowser = this.jsonResponse.ad.s2sUseBuiltInBrowser;
        S2SAdProvider.setDownloadManagerDisabled(this.jsonResponse.ad.s2sDisableDownloadManager);
        // Blanking the two marker entries makes them sort first; they are written back after the
        // sort.
        AdManager.availableProviders[1] = (AdManager.availableProviders[0] = "");
        for (final String s : this.jsonResponse.adProviderPriority) {
            final String[] s2SName = parseS2SName(s);
            if (s2SName != null) {
                final ArrayList list = new ArrayList<S2SAdProvider>();
                list.add(new S2SAdProvider(this, 320, s2SName[1], s2SName[2], s2SName[3]));
                if (list.size() == 0) {
                    continue;
                }
                // Keyed lower-cased, as the priority list is looked up; a later entry with the
                // same name replaces the earlier provider.
                this.registeredProviders.put(("s2s:" + s2SName[1]).toLowerCase(), list);
                final String[] knownProviders = AdManager.availableProviders;
                boolean alreadyListed = false;
                for (int length = knownProviders.length, i = 0; i < length; ++i) {
                    // This comparison is case-sensitive, unlike the registry key.
                    if (knownProviders[i].equals(s2SName[0] + ":" + s2SName[1])) {
                        alreadyListed = true;
                        break;
                    }
                }
                if (!alreadyListed) {
                    final String[] array = new String[AdManager.availableProviders.length + 1];
                    System.arraycopy(AdManager.availableProviders, 0, array, 0, AdManager.availableProviders.length);
                    array[AdManager.availableProviders.length] = s2SName[0] + ":" + s2SName[1];
                    AdManager.availableProviders = array;
                }
            }
        }
        Arrays.sort(AdManager.availableProviders, new Comparator<String>() {
            @Override
            public int compare(final String s, final String s2) {
                return s.compareToIgnoreCase(s2);
            }
        });
        AdManager.availableProviders[0] = "Grid defined";
        AdManager.availableProviders[1] = "All available";
    }
    
    /**
     * Reduces an s2s entry to s2s:name, so entries that differ only in field or parameters compare
     * equal; other strings are returned unchanged.
     */
    public static String normaliseProvider(final String s) {
        final String[] s2SName = parseS2SName(s);
        String normalised;
        if (s2SName != null) {
            normalised = s2SName[0] + ":" + s2SName[1];
        }
        else {
            normalised = s;
        }
        return normalised;
    }
    
    /**
     * Builds adProviders from the manual preference or from the configured priority list, sets
     * weights, and starts the roller when the callback asks for it. Registration happens only on
     * the first call; configuration and S2S providers are read again each time.
     */
    public synchronized void setupAdProviders() {
        if (this.registeredProviders.isEmpty()) {
            this.registerProviders();
        }
        this.setup();
        this.setupS2S();
        if (this.adProviders == null) {
            this.adProviders = new ArrayList<AdProvider>();
        }
        synchronized (this.adProviders) {
            this.adProviders.clear();
            // Grid defined uses the configuration order; All available takes every registered
            // instance in HashMap order; any other value is looked up as a registry key.
            final String manualChoice = AdManager.adManagerCallback.getPreferences().getString("bannerProvidersManualList", "Grid defined");
            if (!"Grid defined".equalsIgnoreCase(manualChoice)) {
                if ("All available".equalsIgnoreCase(manualChoice)) {
                    for (final List<AdProvider> list : this.registeredProviders.values()) {
                        if (list != null) {
                            for (final AdProvider adProvider : list) {
                                if (adProvider != null) {
                                    this.adProviders.add(adProvider);
                                }
                            }
                        }
                    }
                    // Both manual paths throw when they find nothing and return before
                    // setupWeights, so weights are set only on the Grid defined path.
                    if (this.adProviders.isEmpty()) {
                        throw new RuntimeException("No ad providers available.");
                    }
                    if (AdManager.adManagerCallback.shouldStartAdsImmediately()) {
                        this.start();
                    }
                    return;
                }
                else {
                    final List<AdProvider> chosenProviders = this.registeredProviders.get(manualChoice.toLowerCase());
                    if (chosenProviders != null) {
                        for (final AdProvider chosenProvider : chosenProviders) {
                            if (chosenProvider != null) {
                                this.adProviders.add(chosenProvider);
                            }
                        }
                    }
                    if (this.adProviders.isEmpty()) {
                        throw new RuntimeException("Ad provider " + manualChoice + " not available.");
                    }
                    if (AdManager.adManagerCallback.shouldStartAdsImmediately()) {
                        this.start();
                    }
                    return;
                }
            }
            else {
                try {
                    // Entries are matched by normalised name, so an s2s entry finds the provider
                    // setupS2S registered; a key listed twice adds its instances twice.
                    for (final String s : this.jsonResponse.adProviderPriority) {
                        final String normalised = normaliseProvider(s);
                        // Every entry starting with the outfit7 key reconfigures the same shared
                        // instances with that entry and adds them; an instance that fails to
                        // configure is skipped.
                        if (normalised.toLowerCase().startsWith(AD_PROVIDER_OUTFIT7.toLowerCase())) {
                            final List<AdProvider> outfit7Providers = this.registeredProviders.get(AD_PROVIDER_OUTFIT7.toLowerCase());
                            if (outfit7Providers == null) {
                                continue;
                            }
                            for (final AdProvider outfit7Provider : outfit7Providers) {
                                if (outfit7Provider != null) {
                                    try {
                                        setupO7AdProvider(normalised, (O7AdProvider)outfit7Provider);
                                        this.adProviders.add(outfit7Provider);
                                    }
                                    catch (Exception ex) {}
                                }
                            }
                        }
                        else {
                            final List<AdProvider> namedProviders = this.registeredProviders.get(normalised.toLowerCase());
                            if (namedProviders == null) {
                                continue;
                            }
                            for (final AdProvider namedProvider : namedProviders) {
                                if (namedProvider != null) {
                                    this.adProviders.add(namedProvider);
                                }
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // An exception ends the walk, but providers added before it stay in the list.
                    ex.getMessage();
                }
                if (this.adProviders.isEmpty()) {
                    this.setupDefaultAdProviders();
                }
                // On this path the offline provider always goes last, after any default providers.
                final AdProvider offlineProvider = this.registeredProviders.get(AD_PROVIDER_O7OFFLINE.toLowerCase()).get(0);
                if (offlineProvider != null) {
                    this.adProviders.add(offlineProvider);
                }
            }
        }
        this.setupWeights();
        if (AdManager.adManagerCallback.shouldStartAdsImmediately()) {
            this.start();
        }
    }
    
    /**
     * Pads the configured weights with zeros up to the provider count; the default [100] with five
     * providers becomes [100, 0, 0, 0, 0]. The list is never shortened.
     */
    private void ensureWeightsSize() {
        while (this.jsonResponse.adProviderWeights.size() < this.adProviders.size()) {
            this.jsonResponse.adProviderWeights.add(0);
        }
    }
    
    /**
     * Gives each provider, by position, its weight as a share of the total, and every provider the
     * same delta, the smallest non-zero weight's share. Example: weights [100, 0, 50] give
     * 100/150, 0 and 50/150, with delta 50/150.
     */
    private void setupWeights() {
        this.ensureWeightsSize();
        int minWeight = 0;
        // The total covers every configured weight, including entries beyond the provider count.
        int totalWeight = 0;
        for (int weight : this.jsonResponse.adProviderWeights) {
            if (weight != 0) {
                totalWeight += weight;
                // Track the smallest non-zero weight
                if (minWeight != 0 && weight >= minWeight) {
                    weight = minWeight;
                }
                minWeight = weight;
            }
        }
        for (int j = 0; j < this.adProviders.size(); ++j) {
            this.adProviders.get(j).setWeight(this.jsonResponse.adProviderWeights.get(j) / (float)totalWeight);
            this.adProviders.get(j).setWeightDelta(minWeight / (float)totalWeight);
        }
    }
    
    /**
     * Falls back to a fixed list of keys chosen by the default locale's country, with one list for
     * CN, one for KR and one for all others; keys with nothing registered are skipped.
     */
    private void setupDefaultAdProviders() {
        Locale.getDefault().getLanguage();
        final String country = Locale.getDefault().getCountry();
        String[] array;
        if (country.equalsIgnoreCase("CN")) {
            array = new String[] { AD_PROVIDER_MOPUB, AD_PROVIDER_DOMOB, AD_PROVIDER_INMOBI, AD_PROVIDER_SMARTMAD, AD_PROVIDER_ADMOB };
        }
        else if (country.equalsIgnoreCase("KR")) {
            array = new String[] { AD_PROVIDER_MOPUB, AD_PROVIDER_INMOBI, AD_PROVIDER_ADMOB, AD_PROVIDER_MILLENIAL_MEDIA };
        }
        else {
            array = new String[] { AD_PROVIDER_MOPUB, AD_PROVIDER_INMOBI, AD_PROVIDER_MILLENIAL_MEDIA, AD_PROVIDER_ADMOB };
        }
        for (final String s : array) {
            final List<AdProvider> list = this.registeredProviders.get(s.toLowerCase());
            if (list != null) {
                for (final AdProvider adProvider : list) {
                    if (adProvider != null) {
                        try {
                            if (s.toLowerCase().startsWith(AdManager.AD_PROVIDER_OUTFIT7.toLowerCase())) {
                                setupO7AdProvider(s, (O7AdProvider)adProvider);
                            }
                            this.adProviders.add(adProvider);
                        }
                        catch (Exception ex) {}
                    }
                }
            }
        }
    }
    
    /**
     * Resets every provider's show quota once all are spent, then sorts the shared list by the
     * providers' natural ordering; the caller holds the list's monitor. With an empty list the
     * count and size are both zero, so the reset loop runs over nothing.
     */
    private void adProviderCycle() {
        int spentCount = 0;
        for (final AdProvider adProvider : this.adProviders) {
            if (adProvider.isShowQuotaSpent()) {
                spentCount = spentCount + 1;
            }
        }
        // Once every provider has spent its quota, start over
        if (spentCount == this.adProviders.size()) {
            for (final AdProvider adProvider : this.adProviders) {
                adProvider.resetShowQuota();
            }
        }
        Collections.sort(this.adProviders);
    }
    
    private boolean isCyclingAll() {
        // Preference read on every check, so changing it takes effect during rotation.
        return AdManager.adManagerCallback.getPreferences().getBoolean("cycleAds", false);
    }
    
    public int getNCycle() {
        return this.nCycle;
    }
    
    public void newSession() {
        // Only resets the counter that run increments each pass.
        this.nCycle = 0;
    }

    /**
     * Takes sleepLock, which is reentrant, so sleepUntilVisible can call it while already holding
     * the lock.
     */
    boolean adsVisible() {
        this.sleepLock.lock();
        try {
            return this.nResumed > 0 && !this.isHidden;
        } finally {
            this.sleepLock.unlock();
        }
    }
    
    /**
     * Does nothing before adProviders exists. The static counter lets only the first start across
     * instances size the container and post the offline ad; the roller check runs on the UI
     * thread, so two calls cannot both see it as null.
     */
    private void start() {
        if (this.adProviders != null) {
            if (AdManager.nRunning++ == 0) {
                this.setupAdContainer();
                // Posted before the roller, whose run loop never returns, so the offline ad is
                // shown before rotation begins on this single thread.
                AdManager.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AdManager.this.showInitialOfflineAd();
                    }
                });
            }
            AdManager.adManagerCallback.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AdManager.this.adRefresher == null) {
                        AdManager.handler.post(AdManager.this.adRefresher = new AdRoller());
                    }
                }
            });
        }
    }
    
    /**
     * Endless loop on the shared handler thread: wait until ads are visible, load into the queue
     * when it is empty, show what the queue yields, then sleep for an interval. Each load runs on
     * a new thread, and adLoadLock with adLoadCond hands its result back to queueAd.
     */
    private class AdRoller implements Runnable {
        Lock adLoadLock;
        Condition adLoadCond;
        /**
         * Loaded providers waiting to be shown; guarded by its own monitor because loader threads
         * add to it.
         */
        Queue<AdProviderEntry> adProviderQ;
        /**
         * Set by getAdProviders when it removed the skip-initially providers; run then waits
         * AD_INITIAL_LOAD_INTERVAL instead of AD_NEXT_LOAD_INTERVAL.
         */
        private boolean initialCall;
        
        AdRoller() {
            this.adLoadLock = new ReentrantLock();
            this.adLoadCond = this.adLoadLock.newCondition();
            this.adProviderQ = new LinkedList<AdProviderEntry>();
        }
        
        boolean isOnLine() {
            return Util.isNetworkAvailable(AdManager.adManagerCallback.getActivity());
        }
        
        /**
         * Returns a copy taken under the adProviders monitor, so a concurrent setupAdProviders
         * cannot change it mid-walk. Offline, only the first offline provider is returned. Online,
         * the list is cycled and copied, and while the offline ad is shown every instance of each
         * adSkipInitially key is removed.
         */
        List<AdProvider> getAdProviders() {
            synchronized (AdManager.this.adProviders) {
                this.initialCall = false;
                if (this.isOnLine()) {
                    AdManager.this.adProviderCycle();
                    final ArrayList<AdProvider> list = new ArrayList<AdProvider>(AdManager.this.adProviders);
                    // Any of these conditions means nothing is skipped: no ad shown yet, an online
                    // ad shown, no configuration, or an empty skip list.
                    if (AdManager.this.currAdProvider == null || !AdManager.this.currAdProvider.isOffLine() || AdManager.this.jsonResponse == null || AdManager.this.jsonResponse.ad.adSkipInitially.isEmpty()) {
                        return list;
                    }
                    this.initialCall = true;
                    new StringBuilder().append("+ initial call, providers = ").append(list);
                    for (final String str : AdManager.this.jsonResponse.ad.adSkipInitially) {
                        new StringBuilder().append("skipping ").append(str);
                        final List<AdProvider> skippedProviders = AdManager.this.registeredProviders.get(str.toLowerCase());
                        if (skippedProviders == null) {
                            continue;
                        }
                        final Iterator<AdProvider> iterator = skippedProviders.iterator();
                        while (iterator.hasNext()) {
                            // remove returns true while an instance remains, so copies from a
                            // repeated priority entry are all removed.
                            while (list.remove(iterator.next())) {}
                        }
                    }
                    new StringBuilder().append("- initial call, providers = ").append(list);
                    return list;
                }
                final ArrayList<AdProvider> offlineOnly = new ArrayList<AdProvider>();
                final AdProvider adProvider = AdManager.this.registeredProviders.get(AdManager.AD_PROVIDER_O7OFFLINE.toLowerCase()).get(0);
                if (adProvider != null) {
                    offlineOnly.add(adProvider);
                }
                return offlineOnly;
            }
        }
        
        void addToQ(final AdProvider adProvider) {
            synchronized (this.adProviderQ) {
                this.adProviderQ.offer(new AdProviderEntry(adProvider));
            }
        }
        
        AdProvider retrieveFromQ() {
            synchronized (this.adProviderQ) {
                AdProvider adProvider;
                if (this.adProviderQ.isEmpty()) {
                    // An empty queue yields null, which run treats as no ad loaded.
                    adProvider = null;
                }
                else {
                    adProvider = this.adProviderQ.poll().adProvider;
                }
                return adProvider;
            }
        }
        
        boolean queueEmpty() {
            synchronized (this.adProviderQ) {
                return this.adProviderQ.isEmpty();
            }
        }
        
        /**
         * Walks the providers in order and loads them one at a time until one succeeds. It stops
         * when ads become invisible or the banner expands, and skips disabled providers and, when
         * cycling all, those already tried this round.
         */
        void queueAd() {
            final class ProviderCounter
            {
                /**
                 * Counts every provider reached, skipped or not, from 1; it feeds getName,
                 * setIndex and the not-first test below.
                 */
                int currProviderIndex;
            }
            final ProviderCounter providerCounter = new ProviderCounter();
            final Iterator<AdProvider> iterator = this.getAdProviders().iterator();
            while (iterator.hasNext()) {
                final AdProvider adProvider = iterator.next();
                if (AdManager.this.bannerExpanded || !AdManager.this.adsVisible()) {
                    return;
                }
                ++providerCounter.currProviderIndex;
                if (AdManager.this.isCyclingAll() && AdManager.lastAdProviders.contains(adProvider)) {
                    continue;
                }
                if (!adProvider.isEnabled()) {
                    new StringBuilder().append("Disabled: ").append(adProvider);
                    continue;
                }
                new StringBuilder().append("Loading ").append(adProvider.getName(providerCounter.currProviderIndex)).append(", w = ").append(adProvider.getWidth());
                final long sinceLastLoad = System.currentTimeMillis() - adProvider.getLastLoadTime();
                // Early restart: an online provider loaded less than a refresh interval ago, not
                // first in the order, with AD_SLEEP_BEFORE_NEXT_CYCLE zero or more and a remaining
                // wait above it. Example: interval 30000, loaded 5000 ms ago, setting 3000: 25000
                // > 3000, so it sleeps 3 s and walks a fresh list.
                if (!adProvider.isOffLine() && sinceLastLoad < AdManager.AD_REFRESH_INTERVAL && providerCounter.currProviderIndex > 1 && AdManager.AD_SLEEP_BEFORE_NEXT_CYCLE >= 0L) {
                    final long millisToSleep = AdManager.AD_REFRESH_INTERVAL - sinceLastLoad;
                    if (millisToSleep > AdManager.AD_SLEEP_BEFORE_NEXT_CYCLE) {
                        new StringBuilder().append("Recursing, millisToSleep = ").append(millisToSleep);
                        try {
                            Thread.sleep(AdManager.AD_SLEEP_BEFORE_NEXT_CYCLE);
                        }
                        catch (InterruptedException ex) {}
                        this.queueAd();
                        return;
                    }
                }
                // Held across starting the loader thread and the await, so the loader's signal,
                // which needs this lock, cannot come before the await releases it.
                this.adLoadLock.lock();
                try {
                    // A provider loaded too recently is waited out on sleepCond for the rest of
                    // the interval; showAds, hideAds or onResume can wake it early, and ads that
                    // are no longer visible end the walk.
                    if (!adProvider.isOffLine() && sinceLastLoad < AdManager.AD_REFRESH_INTERVAL) {
                        AdManager.this.sleepLock.lock();
                        try {
                            new StringBuilder().append("Sleeping on ").append(adProvider.getName(providerCounter.currProviderIndex)).append(" for ").append(AdManager.AD_REFRESH_INTERVAL - sinceLastLoad);
                            AdManager.this.sleepCond.await(AdManager.AD_REFRESH_INTERVAL - sinceLastLoad, TimeUnit.MILLISECONDS);
                        }
                        catch (InterruptedException ex) {}
                        finally {
                            AdManager.this.sleepLock.unlock();
                        }
                        if (!AdManager.this.adsVisible()) {
                            return;
                        }
                    }
                    // The provider is recorded as tried before loading and, on success, queued
                    // before the signal, so queueAd sees the queue filled when it wakes.
                    new Thread() {
                        @Override
                        public void run() {
                            AdManager.lastAdProviders.add(adProvider);
                            adProvider.setIndex(providerCounter.currProviderIndex);
                            adProvider.setup();
                            AdManager.this.showMsg("Try ad " + adProvider.getName() + ", w = " + adProvider.getWidth());
                            adProvider.markStartLoading();
                            final boolean loaded = adProvider.requestFreshAd();
                            AdRoller.this.adLoadLock.lock();
                            try {
                                if (loaded) {
                                    new StringBuilder().append("Loaded ").append(adProvider.getName()).append(", w = ").append(adProvider.getWidth());
                                    AdManager.this.showMsg("Loaded ad " + adProvider.getName() + ", w = " + adProvider.getWidth());
                                    adProvider.markLoadedOK();
                                    AdRoller.this.addToQ(adProvider);
                                }
                                else {
                                    new StringBuilder().append("Failed ").append(adProvider.getName()).append(", w = ").append(adProvider.getWidth());
                                    AdManager.this.showMsg("Failed ad " + adProvider.getName() + ", w = " + adProvider.getWidth());
                                    adProvider.markLoadFailed();
                                    adProvider.adFailed();
                                }
                                AdRoller.this.adLoadCond.signal();
                            }
                            finally {
                                AdRoller.this.adLoadLock.unlock();
                            }
                        }
                    }.start();
                    // Wait until the loader thread reports success or failure
                    try {
                        this.adLoadCond.await();
                    }
                    catch (InterruptedException ex) {}
                    // A successful load queued one entry and ends the walk; after a failure the
                    // loop moves on to the next provider.
                    if (!this.queueEmpty()) {
                        return;
                    }
                }
                finally {
                    this.adLoadLock.unlock();
                }
            }
        }
        
        /**
         * Blocks on sleepCond until onResume or showAds makes ads visible; an interrupt ends the
         * wait early.
         */
        void sleepUntilVisible() {
            AdManager.this.sleepLock.lock();
            try {
                while (!AdManager.this.adsVisible()) {
                    new StringBuilder().append("++ nResumed = ").append(AdManager.this.nResumed);
                    new StringBuilder().append("++ isHidden = ").append(AdManager.this.isHidden);
                    AdManager.this.sleepCond.await();
                    new StringBuilder().append("-- nResumed = ").append(AdManager.this.nResumed);
                    new StringBuilder().append("-- isHidden = ").append(AdManager.this.isHidden);
                }
            }
            catch (InterruptedException ex) {}
            finally {
                AdManager.this.sleepLock.unlock();
            }
        }
        
        /**
         * Sleeps up to intervalMillis measured from entry, so an unrelated wake-up does not
         * restart the timer. A force flag set before entry is discarded; one set during the wait
         * ends it at the next wake-up, which comes from showAds, hideAds, onResume or the timeout,
         * as forceLoadNewAd does not signal.
         */
        void sleepUntilIntervalExpires(final long intervalMillis) {
            AdManager.this.sleepLock.lock();
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                if (AdManager.this.forceLoadNewAd) {
                    AdManager.this.forceLoadNewAd = false;
                }
                while (true) {
                    if (AdManager.this.forceLoadNewAd) {
                        AdManager.this.forceLoadNewAd = false;
                        break;
                    }
                    final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                    if (elapsed >= intervalMillis) {
                        break;
                    }
                    // Example: interval 30000, woken after 12000 ms: it waits again for 18000.
                    AdManager.this.sleepCond.await(intervalMillis - elapsed, TimeUnit.MILLISECONDS);
                }
            }
            catch (InterruptedException ex) {}
            finally {
                AdManager.this.sleepLock.unlock();
            }
        }
        
        @Override
        public void run() {
            while (true) {
                this.sleepUntilVisible();
                ++AdManager.this.nCycle;
                if (this.queueEmpty()) {
                    this.queueAd();
                }
                new StringBuilder().append("Q = ").append(this.adProviderQ);
                final AdProvider nextProvider = this.retrieveFromQ();
                // No ad loaded: while ads are visible and the banner is not expanded the tried set
                // is cleared for a new round. When cycling all without an expanded banner, the
                // loop goes straight back without waiting.
                if (nextProvider == null) {
                    if (AdManager.this.adsVisible()) {
                        if (!AdManager.this.bannerExpanded) {
                            AdManager.lastAdProviders.clear();
                        }
                    }
                    if (!AdManager.this.isCyclingAll() || AdManager.this.bannerExpanded) {
                        this.sleepUntilIntervalExpires(NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL);
                    }
                }
                else {
                    // The old provider is told which one replaces it before the new one is shown.
                    if (AdManager.this.currAdProvider != null) {
                        AdManager.this.currAdProvider.onHide(nextProvider);
                    }
                    nextProvider.onShow();
                    nextProvider.spendShowQuota();
                    AdManager.this.adjustAdLabel(AdManager.this.currAdProvider = nextProvider);
                    long interval;
                    // Online ads wait AD_INITIAL_LOAD_INTERVAL after a skip-filtered first load
                    // and AD_NEXT_LOAD_INTERVAL otherwise, both 30000 by default; offline ads or
                    // no network wait 5000.
                    if (this.isOnLine() && !AdManager.this.currAdProvider.isOffLine()) {
                        new StringBuilder().append("initialCall = ").append(this.initialCall);
                        if (this.initialCall) {
                            interval = AdManager.AD_INITIAL_LOAD_INTERVAL;
                        }
                        else {
                            interval = AdManager.AD_NEXT_LOAD_INTERVAL;
                        }
                    }
                    else {
                        interval = NO_WORKING_AD_PROVIDER_REFRESH_INTERVAL;
                    }
                    this.sleepUntilIntervalExpires(interval);
                }
            }
        }
        
        /**
         * Wraps a queued provider so that printing the queue shows each name and width.
         */
        class AdProviderEntry
        {
            AdProvider adProvider;
            
            AdProviderEntry(final AdProvider adProvider) {
                super();
                this.adProvider = adProvider;
            }
            
            @Override
            public String toString() {
                return this.adProvider.getName() + ", w = " + this.adProvider.getWidth();
            }
        }
    }
    
    /**
     * Debug-only; one toast is reused, so each message replaces the last instead of stacking.
     */
    private void showMsg(final String str) {
        if (AdManager.adManagerCallback.isInDebugMode()) {
            AdManager.adManagerCallback.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AdManager.this.toast == null) {
                        AdManager.this.toast = Toast.makeText(AdManager.adManagerCallback.getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
                        AdManager.this.toast.setGravity(49, 0, AdManager.this.getAdHeightPX());
                    }
                    AdManager.this.toast.setText(str);
                    AdManager.this.toast.show();
                }
            });
        }
    }
    
    /**
     * On the UI thread hides the container, and the label unless the configuration turned it off
     * outside debug mode, then marks ads hidden and signals the roller so its waits and checks see
     * the change.
     */
    public void hideAds() {
        AdManager.adManagerCallback.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.this.getAdContainer().setVisibility(View.INVISIBLE);
                if (AdManager.this.jsonResponse == null || AdManager.this.jsonResponse.adLabel || AdManager.this.isInDebugMode()) {
                    AdManager.adManagerCallback.getActivity().findViewById(R.id.adLabelContainer).setVisibility(View.INVISIBLE);
                }
                AdManager.this.sleepLock.lock();
                try {
                    AdManager.this.isHidden = true;
                    AdManager.this.sleepCond.signal();
                }
                finally {
                    AdManager.this.sleepLock.unlock();
                }
            }
        });
    }
    
    /**
     * Marks ads visible and wakes the roller, then reapplies the label layout and shows the
     * container; if that throws, the container's child views are removed before it is made
     * visible.
     */
    public void showAds() {
        AdManager.adManagerCallback.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.this.sleepLock.lock();
                try {
                    AdManager.this.isHidden = false;
                    AdManager.this.sleepCond.signal();
                    final ViewGroup adContainer = AdManager.this.getAdContainer();
                    try {
                        // Groups as (configuration present and label on) or debug mode; the label
                        // is hidden here and onAdLayout then sets its visibility and margins.
                        if (AdManager.this.jsonResponse != null && AdManager.this.jsonResponse.adLabel || AdManager.this.isInDebugMode()) {
                            AdManager.adManagerCallback.getActivity().findViewById(R.id.adLabelContainer).setVisibility(View.INVISIBLE);
                            AdManager.this.onAdLayout();
                        }
                        adContainer.setVisibility(View.VISIBLE);
                    }
                    catch (Exception ex) {
                        adContainer.removeAllViews();
                        adContainer.setVisibility(View.VISIBLE);
                    }
                }
                finally {
                    AdManager.this.sleepLock.unlock();
                }
            }
        });
    }
    
    /**
     * Decrements the resume count without signalling, so the roller sees it at its next check. A
     * shown provider that asks for invalidation on pause sets the force flag, and statistics are
     * saved on every pause.
     */
    public void onPause() {
        this.sleepLock.lock();
        try {
            --this.nResumed;
            final AdProvider currAdProvider = this.currAdProvider;
            if (currAdProvider != null && currAdProvider.invalidateOnPause()) {
                this.forceLoadNewAd();
            }
        }
        finally {
            this.sleepLock.unlock();
        }
        this.storeAdStats();
    }
    
    /**
     * Increments the count and wakes the roller, then starts rotation on the UI thread if no
     * roller exists yet. Calls pair with onPause: two resumes and one pause still leave the count
     * at one.
     */
    public void onResume() {
        this.sleepLock.lock();
        try {
            ++this.nResumed;
            this.sleepCond.signal();
        }
        finally {
            this.sleepLock.unlock();
        }
        AdManager.adManagerCallback.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AdManager.this.adRefresher == null) {
                    AdManager.this.start();
                }
            }
        });
    }
    
    public boolean runAdsInTestMode() {
        return AdManager.adManagerCallback.getPreferences().getBoolean("adsInTestMode", false);
    }
    
    /**
     * Sets the flag only; sleepUntilIntervalExpires acts on it at its next wake-up.
     */
    public void forceLoadNewAd() {
        this.sleepLock.lock();
        try {
            this.forceLoadNewAd = true;
        }
        finally {
            this.sleepLock.unlock();
        }
    }
    
    public void adClicked() {
        this.forceLoadNewAd();
    }
    
    /**
     * False until a configuration is loaded.
     */
    public boolean useCMAds() {
        return this.jsonResponse != null && this.jsonResponse.cmads;
    }
    
    void bannerExpanded() {
        this.bannerExpanded = true;
    }
    
    void bannerCollapsed() {
        this.bannerExpanded = false;
    }
    
    private EventTracker eventTracker;
    
    public void setEventTracker(final EventTracker eventTracker) {
        this.eventTracker = eventTracker;
    }
    
    void logEvent(final String eventId, final String groupId, final String... jsonProperties) {
        // Without a tracker set the event is dropped.
        if (this.eventTracker != null) {
            this.eventTracker.logEvent(eventId, groupId, jsonProperties);
        }
    }
    
    /**
     * Must run off the UI thread; fetches the advertising ID and limit-ad-tracking flag through
     * Google Play services on a new thread and waits for it, one caller at a time. An IOException
     * or unavailable services leave O7AdInfo's defaults; a repairable error sets canUse to false.
     */
    public static synchronized O7AdInfo getAdInfo(final Context ctx) {
        Util.ensureNotUiThread();
        final O7AdInfo o7AdInfo = new O7AdInfo();
        final Lock lock = new ReentrantLock();
        final Condition cond = lock.newCondition();
        // The caller locks first and await releases the lock, so the worker, which must lock
        // before signalling, cannot signal before the wait begins.
        lock.lock();
        try {
            new Thread() {
                @Override
                public final void run() {
                    lock.lock();
                    try {
                        final AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                        o7AdInfo.ID = advertisingIdInfo.getId();
                        o7AdInfo.isLAT = advertisingIdInfo.isLimitAdTrackingEnabled();
                        new StringBuilder().append("o7AdInfo = ").append(o7AdInfo);
                    }
                    catch (IOException ex) {}
                    catch (GooglePlayServicesRepairableException ex) {
                        o7AdInfo.canUse = false;
                    }
                    catch (GooglePlayServicesNotAvailableException ex) {}
                    finally {
                        // Signalled in finally so the caller wakes even when the lookup throws.
                        cond.signal();
                        lock.unlock();
                    }
                }
            }.start();
            try {
                cond.await();
            }
            catch (InterruptedException ex) {}
            // After an interrupt this returns whatever the worker had filled in by then.
            return o7AdInfo;
        }
        finally {
            lock.unlock();
        }
    }
    
    public static void fitHeight(final boolean fitHeight) {
        O7MoPubInterface.fitHeight = fitHeight;
    }
    
    public void onLayout(final int width, final int height) {
        // Zero width means the full screen width.
        this.setupAdContainer(width, height);
    }
    
    /**
     * Writes the state only when it differs from the stored one, and CANCELLED only replaces
     * NEVER_USED. Example: stored PASSED (1) with new CANCELLED (3) is ignored; stored NEVER_USED
     * (0) with new CANCELLED is written. Writing FAILED forces a new banner load and an
     * interstitial age-gate reload.
     */
    public static void setAgeGateState(final Activity activity, final int state) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("com.ixtenix.agegate", 0);
        new StringBuilder().append("setAgeGateState 010 = ").append(state);
        new Exception();
        if (state != sharedPreferences.getInt("ageGateResponse", 0) && (state != AGE_GATE_CANCELLED || sharedPreferences.getInt("ageGateResponse", 0) == AGE_GATE_NEVER_USED)) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putInt("ageGateResponse", state);
            // commit writes synchronously, so the state is stored before the reloads below.
            edit.commit();
            if (AdManager.adManagerCallback != null && AdManager.adManagerCallback.getAdManager() != null && state == AGE_GATE_FAILED) {
                AdManager.adManagerCallback.getAdManager().forceLoadNewAd();
                if (AdManager.adManagerCallback.getInterstitial() != null) {
                    AdManager.adManagerCallback.getInterstitial().ageGateForceLoadNewAd();
                }
            }
        }
    }
    
    public void setAgeGateState(final int state) {
        setAgeGateState(AdManager.adManagerCallback.getActivity(), state);
    }
    
    public static int getAgeGateState(final Activity activity) {
        return activity.getSharedPreferences("com.ixtenix.agegate", 0).getInt("ageGateResponse", 0);
    }
    
    public int getAgeGateState() {
        return getAgeGateState(AdManager.adManagerCallback.getActivity());
    }
    
    /**
     * Any exception while checking, such as unavailable external storage, counts as not existing.
     */
    public static boolean checkAdsDevelFileExist() {
        boolean exists = false;
        try {
            exists = new File(Environment.getExternalStorageDirectory(), "Android/ads.devel").exists();
        }
        catch (Exception ex) {}
        return exists;
    }
    
    /**
     * Starts empty; an IOException while reading, or a stored null, leaves it empty.
     */
    private void loadAdStats() {
        synchronized (this.adStatsMonitor) {
            this.adStats = new AdStats();
            try {
                final AdStats stored = Util.readJsonObject(AdManager.adManagerCallback.getActivity(), "com.ixtenix.talkingfriends.ad.AdManager.AdStats", AdStats.class);
                if (stored != null) {
                    this.adStats = stored;
                }
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * An IOException is dropped; the statistics stay in memory and are written again on the next
     * pause.
     */
    private void storeAdStats() {
        synchronized (this.adStatsMonitor) {
            try {
                Util.ObjToJSON(AdManager.adManagerCallback.getActivity(), "com.ixtenix.talkingfriends.ad.AdManager.AdStats", this.adStats);
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * Holds adStatsMonitor so a concurrent loadAdStats cannot swap adStats during the update.
     */
    void updateStats(final String key, final int status, final long dt) {
        synchronized (this.adStatsMonitor) {
            this.adStats.updateStats(key, status, dt);
        }
    }
    
    /**
     * Returns the density scale factor, such as 2.0, not dots per inch.
     */
    public float getDPI() {
        final Display defaultDisplay = AdManager.adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        return metrics.density;
    }
    
    public int getScreenWidth() {
        final Display defaultDisplay = AdManager.adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        return metrics.widthPixels;
    }
    
    /**
     * Example: 1080 px at density 3.0 gives 360; the cast truncates.
     */
    public int getScreenWidthLP() {
        final Display defaultDisplay = AdManager.adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        return (int)(metrics.widthPixels / metrics.density);
    }
    
    public int getScreenHeight() {
        final Display defaultDisplay = AdManager.adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        return metrics.heightPixels;
    }
    
    public int getScreenHeightLP() {
        final Display defaultDisplay = AdManager.adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        return (int)(metrics.heightPixels / metrics.density);
    }

    /**
     * Per-key load timings kept as data[status][network][sample]: status is one of the four
     * constants below, network 0 for fast and 1 for slow connections, with at most MAX_DATA_POINTS
     * samples per cell. The public map is what gets written to and read from storage.
     */
    static class AdStats implements NonObfuscatable {
        static final int FAILED_OTHER = 3;
        static final int FAILED_TIMEOUT = 2;
        static final int SUCCESS_LOADED = 0;
        static final int SUCCESS_NO_FILL = 1;
        private static final int MAX_DATA_POINTS = 500;
        static final String[] statusName = {"Loaded", "NoFill", "TimeOut", "Error"};
        public Map<String, long[][][]> data;

        AdStats() {
            this.data = new HashMap<String, long[][][]>();
        }

        /**
         * Records only when the loaded configuration enables stats and a network is available,
         * reaching the manager through the static callback. Each sample copies its cell into an
         * array one longer; a cell holding 500 values drops later samples, and a status outside 0
         * to 3 throws on indexing.
         */
        synchronized void updateStats(final String key, final int status, final long dt) {
            if (AdManager.adManagerCallback.getAdManager().jsonResponse != null && AdManager.adManagerCallback.getAdManager().jsonResponse.gatherAdStats && Util.isNetworkAvailable(AdManager.adManagerCallback.getActivity())) {
                long[][][] value = this.data.get(key);
                if (value == null) {
                    // [status][fast/slow network][data points]
                    value = new long[][][] {
                    new long[][] { new long[0], new long[0] },
                    new long[][] { new long[0], new long[0] },
                    new long[][] { new long[0], new long[0] },
                    new long[][] { new long[0], new long[0] }};
                    this.data.put(key, value);
                }
                int index;
                if (Connectivity.isFastConnection(AdManager.adManagerCallback.getActivity())) {
                    index = 0;
                }
                else {
                    index = 1;
                }
                if (value[status][index].length < MAX_DATA_POINTS) {
                    final long[] original = value[status][index];
                    final long[] copy = new long[original.length + 1];
                    System.arraycopy(original, 0, copy, 0, original.length);
                    value[status][index] = copy;
                    value[status][index][value[status][index].length - 1] = dt;
                    new StringBuilder().append("updateStats = ").append(key).append(", status = ").append(AdStats.statusName[status]).append(", dt = ").append(dt);
                    new StringBuilder().append("data = ").append(this);
                }
            }
        }

        /**
         * Example output line: key [[Loaded=[fastNet:(120,),slowNet:()]]...] with one bracket
         * group per status.
         */
        @Override
        public synchronized String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("\n[");
            for (final String key : this.data.keySet()) {
                sb.append("\n");
                sb.append("\t");
                sb.append(key);
                sb.append(" [");
                final long[][][] array = this.data.get(key);
                if (array != null) {
                    for (int i = 0; i < array.length; ++i) {
                        final long[][] array2 = array[i];
                        sb.append("[").append(AdStats.statusName[i]).append("=[fastNet:(");
                        for (final long dt : array2[0]) {
                            sb.append(dt).append(",");
                        }
                        sb.append("),slowNet:(");
                        for (final long dt : array2[1]) {
                            sb.append(dt).append(",");
                        }
                        sb.append(")]]");
                    }
                    sb.append("]");
                }
            }
            sb.append("\n]");
            return sb.toString();
        }
    }
    
    /**
     * Configuration read by setup; when nothing is stored setup uses a fresh instance, so the
     * constructor's values are the defaults.
     */
    public static class JSONResponse implements NonObfuscatable {
        public int adRefreshInterval;
        public boolean adLabel;
        public int adLoadTimeout;
        public List<Integer> adProviderWeights;
        public List<String> adProviderPriority;
        public int adMedTestAdLoadTimeout;
        public int adParallelRequests;
        public int adParallelWaitTime;
        public boolean cmads;
        public boolean gatherAdStats;
        public Ad ad;
        public List<String> adMedTestAdProviderPriority;
        
        public JSONResponse() {
            // Taken from the static interval at construction time: 30 normally, or 10 once a
            // debug-mode setup has run.
            this.adRefreshInterval = (int)(AdManager.AD_REFRESH_INTERVAL / 1000L);
            this.adLoadTimeout = 10;
            this.adProviderWeights = new ArrayList<Integer>();
            this.adProviderPriority = new ArrayList<String>();
            this.adParallelRequests = 1;
            this.adParallelWaitTime = 5;
            this.ad = new Ad();
            this.adMedTestAdProviderPriority = new ArrayList<String>();
            // A single weight of 100; ensureWeightsSize pads with zeros, so by default the first
            // provider gets the whole share.
            this.adProviderWeights.add(100);
        }
        
        /**
         * Intervals of -1 fall back to AD_REFRESH_INTERVAL in setup, and sleepBeforeNextCycle of
         * -1 turns off the early restart in queueAd.
         */
        public static class Ad implements NonObfuscatable
        {
            public int adMinimalShowDuration;
            public int adNextLoadInterval;
            public int adInitialLoadInterval;
            public List<String> adSkipInitially;
            public boolean adUseMoPubFailOverURL;
            public int sleepBeforeNextCycle;
            public List<String> s2sTemplateURLs;
            public boolean s2sUseBuiltInBrowser;
            public boolean s2sDisableDownloadManager;
            
            public Ad() {
                this.adMinimalShowDuration = (int)(AdManager.AD_MINIMAL_SHOW_DURATION_MILLIS / 1000L);
                this.adNextLoadInterval = -1;
                this.adInitialLoadInterval = -1;
                this.adSkipInitially = new ArrayList<String>();
                this.adUseMoPubFailOverURL = true;
                this.sleepBeforeNextCycle = -1;
                this.s2sTemplateURLs = new ArrayList<String>();
                this.s2sUseBuiltInBrowser = true;
                this.s2sDisableDownloadManager = false;
            }
        }
    }
    
    /**
     * Creates a provider by class name through a public constructor taking AdManager; any failure,
     * including a missing class or constructor, returns null.
     */
    private final class AdProviderLoader
    {
        final AdProvider loadAdProvider(final String className) {
            AdProvider adProvider = null;
            try {
                adProvider = (AdProvider)Class.forName(className).getConstructor(AdManager.class).newInstance(AdManager.this);
            }
            catch (Exception ex) {}
            return adProvider;
        }
    }
    
    /**
     * These nested interfaces only extend the AdInterfaces types and AdParams, adding no members,
     * so callers can name them through AdManager.
     */
    public interface FindContentIntercept extends AdInterfaces.FindContentIntercept
    {
    }
    
    public interface StartActivityIntercept extends AdInterfaces.StartActivityIntercept
    {
    }
    
    public interface OnBackPressedListener extends AdInterfaces.OnBackPressedListener
    {
    }
    
    public interface OnWindowFocusChangedListener extends AdInterfaces.OnWindowFocusChangedListener
    {
    }
    
    public interface Parameters extends AdParams
    {
    }
    
    public interface AdManagerCallback extends AdInterfaces.AdManagerCallback
    {
    }
}

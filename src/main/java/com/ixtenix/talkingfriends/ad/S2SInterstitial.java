/*
 * Serves full-screen MRAID interstitial ads whose markup comes from running a provider-specific
 * script template. fetchAd runs the template's JavaScript through S2SProtocol with a bridge
 * object. The script reports params, a beacon and tracker URLs through the bridge, then hands over
 * ad markup via loadAd, which leads to an MRAIDInterstitial being built on the main thread. When
 * that view reports loading its fake base URL, the load counter rises and adLoaded is signalled,
 * so haveAd and showAd become usable. Showing fires the beacon and impression trackers. The MRAID
 * show and hide callbacks then pause the host, disable its menu and route the back button to close
 * the ad.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.torroza.sourcekit.mraid.MRAIDInterstitial;
import o7.org.torroza.sourcekit.mraid.MRAIDInterstitialListener;
import o7.org.torroza.sourcekit.mraid.MRAIDNativeFeatureListener;
import o7.org.torroza.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import o7.org.torroza.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

public class S2SInterstitial extends Interstitial.BaseAd implements S2SProtocol.JSCallback, MRAIDInterstitialListener, MRAIDNativeFeatureListener {

    private static final String TAG = S2SInterstitial.class.getName();
    /**
     * Static so that each live bridge object stays referenced from its creation in fetchAd until
     * its destroy override removes it. All instances share the set.
     */
    private static Set<S2SProtocol.JSInterface> jsInterfaces = new HashSet<S2SProtocol.JSInterface>();
    /**
     * Bound to the main looper, so work posted here runs on the UI thread whichever thread the
     * callback arrived on. This covers building and showing the MRAID view and changing back-press
     * listeners.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private String userAgent;
    private String beacon;
    /**
     * The script sets these through the bridge. They stay null if it never reports them, and are
     * passed as they are to the S2SAdProvider firing helpers.
     */
    private String clickTrackers[];
    private String impressionTrackers[];
    private String adProvider;
    private String version;
    private String params;
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    private S2STemplate template;
    private Interstitial interstitial;
    private MRAIDInterstitial mraidView;
    /**
     * Counts MRAID load callbacks for the fake base URL since the last hide. Any value above zero
     * means an ad is ready, and mraidInterstitialHide resets it to zero.
     */
    private int loaded;
    private MRAIDNativeFeatureProvider nativeFeatureProvider;

    public S2SInterstitial(Interstitial interstitial, String adProvider, String version, String params) {
        interstitial.super();
        this.interstitial = interstitial;
        this.adProvider = adProvider;
        this.params = params;
        this.version = version;
        try {
            // On an IOException the ad is disabled and template stays null.
            this.template = S2STemplate.makeS2STemplate("interstitial", adProvider, version);
        } catch (IOException e) {
            disable();
            Log.e(TAG, "" + e);
        }

        MRAIDNativeFeatureManager nfManager = new MRAIDNativeFeatureManager(interstitial.adManagerCallback.getActivity(), new ArrayList<String>(Arrays.asList(S2SAdProvider.SUPPORTED_NATIVE_FEATURES)));
        // Handles native MRAID actions for the activity. Only browser opening is customised: it
        // uses the library's built-in browser or an external ACTION_VIEW intent, depending on
        // S2SAdProvider.useBuiltInBrowser().
        nativeFeatureProvider = new MRAIDNativeFeatureProvider(interstitial.adManagerCallback.getActivity(), nfManager) {
            @Override
            public void openBrowser(String url) {
                if (S2SAdProvider.useBuiltInBrowser()) {
                    super.openBrowser(url);
                } else {
                    S2SInterstitial.this.interstitial.adManagerCallback.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        };
    }

    @Override
    public S2SInterstitial newInstance() {
        // Builds a fresh instance with the same provider, version and params, so it loads its own
        // template and starts with no loaded ad, beacon or trackers.
        return new S2SInterstitial(interstitial, adProvider, version, params);
    }

    private String getParams() {
        return params;
    }

    @Override
    public void fetchAd() {
        String content = template.getContent();
        // A null template body is reported as a failure at once, without running any script.
        if (content == null) {
            adFailed(3);
        } else {
            // Cleared so that a beacon from an earlier fetch is not fired for this ad unless the
            // new script sets it again.
            beacon = null;
            S2SProtocol.execJS(interstitial.adManagerCallback.getActivity(), content, new S2SProtocol.JSInterface(this) {
                {
                    jsInterfaces.add(this);
                    Log.d(TAG, "+ jsInterfaces = " + jsInterfaces);
                }

                @Override
                @JavascriptInterface
                public void loadAd(final String content) {
                    // Bridge methods marked JavascriptInterface are called off the UI thread. The
                    // markup goes on to loadActualAd, which posts again to the main-looper handler
                    // before creating the view.
                    qhandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadActualAd(content);
                        }
                    });
                }

                @Override
                @JavascriptInterface
                public void fail() {
                    // The script reports failure with the same code used for a missing template
                    // body.
                    adFailed(3);
                }

                @Override
                @JavascriptInterface
                public String getParams() {
                    return S2SInterstitial.this.getParams();
                }

                @JavascriptInterface
                public void setBeacon(String beacon) {
                    S2SInterstitial.this.beacon = beacon;
                    S2SInterstitial.this.userAgent = userAgent;
                }

                @Override
                @JavascriptInterface
                public void setClickTrackers(String[] trackers) {
                    Log.d(TAG, "setClickTrackers = " + (trackers == null ? "null" : Arrays.asList(trackers)) );
                    S2SInterstitial.this.userAgent = userAgent;
                    S2SInterstitial.this.clickTrackers = trackers;
                }

                @Override
                @JavascriptInterface
                public void setImpressionTrackers(String[] trackers) {
                    Log.d(TAG, "setImpressionTrackers = " + (trackers == null ? "null" : Arrays.asList(trackers)));
                    S2SInterstitial.this.userAgent = userAgent;
                    S2SInterstitial.this.impressionTrackers = trackers;
                }

                @Override
                protected void destroy() {
                    // Removing the bridge from the static set here is what ends the reference
                    // taken when it was created.
                    super.destroy();
                    jsInterfaces.remove(this);
                    Log.d(TAG, "- jsInterfaces = " + jsInterfaces);
                }
            });
        }
    }

    @Override
    public boolean showAd() {
        // Returns false while no load has been counted since the last hide, so callers must wait
        // for adLoaded before showing.
        if (loaded == 0) {
            return false;
        }

        displayAd(mraidView);

        return true;
    }

    @Override
    public boolean haveAd() {
        return loaded > 0;
    }

    private String getUserID() {
        return Util.getUniqueUserID(interstitial.adManagerCallback.getActivity());
    }

    private void loadActualAd(final String adContent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mraidView = new MRAIDInterstitial(interstitial.adManagerCallback.getActivity(), "o7fake://", adContent,
                        S2SAdProvider.SUPPORTED_NATIVE_FEATURES, S2SInterstitial.this, S2SInterstitial.this);
            }
        });
    }

    private void displayAd(final MRAIDInterstitial interstitial) {
        // The beacon is optional. Trackers are fired on the calling thread before the show is
        // posted to the UI thread.
        if (beacon != null) {
            S2SAdProvider.fireURL(beacon, userAgent);
        }
        S2SAdProvider.fireImpressionTrackers(impressionTrackers, userAgent);
        handler.post(new Runnable() {
            @Override
            public void run() {
                interstitial.show();
            }
        });
    }

    @Override
    public String getName() {
        // Appends the provider after a hyphen; for example, base name X and provider abc give
        // X-abc.
        return super.getName() + "-" + adProvider;
    }

    @Override
    public void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial, String url) {
        Log.d(TAG, "mraidInterstitialLoaded = " + url);
        // Only loads of the fake base URL set in loadActualAd count. Each such callback adds one
        // and signals adLoaded.
        if (url.startsWith("o7fake://")) {
            loaded++;
            adLoaded();
        }
    }
    
    /**
     * Consumes the back press by hiding the current MRAID view, returning true so the host does
     * not handle it too.
     */
    AdManager.OnBackPressedListener bpl = new AdManager.OnBackPressedListener() {
        @Override
        public boolean onBackPressed() {
            mraidView.hide();
            return true;
        }
    };
    
    @Override
    public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {
        // The menu-disable count and soft pause taken here are undone in mraidInterstitialHide, so
        // each show must be matched by exactly one hide.
        final AdManager.AdManagerCallback main = interstitial.adManagerCallback;
        main.incMenuDisabled();
        main.softPause();
        
        handler.post(new Runnable() {
            
            @Override
            public void run() {
                // Both the single listener slot and the listener list are set on the UI thread.
                // The slot delegates to bpl, so a back press closes the ad.
                main.setOnBackPressedListener(new AdManager.OnBackPressedListener() {
                    @Override
                    public boolean onBackPressed() {
                        return bpl.onBackPressed();
                    }
                });
                main.addOnBackPressedListener(bpl);
            }
        });
    }

    @Override
    public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial) {
        // Resetting the count makes haveAd false, so a closed ad cannot be shown again and a new
        // fetch is needed.
        loaded = 0;
        final AdManager.AdManagerCallback main = interstitial.adManagerCallback;
        main.decMenuDisabled();
        main.softResume();
        logClosedEvent();

        handler.post(new Runnable() {

            @Override
            public void run() {
                // Replaces the slot with a listener that returns false, so back presses are no
                // longer consumed, and removes the bpl that was added on show.
                main.setOnBackPressedListener(new AdManager.OnBackPressedListener() {
                    @Override
                    public boolean onBackPressed() {
                        return false;
                    }
                });
                main.removeOnBackPressedListener(bpl);
            }
        });
    }

    @Override
    public void mraidNativeFeatureCallTel(String url) {
        Log.d(TAG, "mraidNativeFeatureCallTel " + url);
        nativeFeatureProvider.callTel(url);
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
        Log.d(TAG, "mraidNativeFeatureCreateCalendarEvent " + eventJSON);
        nativeFeatureProvider.createCalendarEvent(eventJSON);
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {
        Log.d(TAG, "mraidNativeFeaturePlayVideo " + url);
        nativeFeatureProvider.playVideo(url);
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        Log.d(TAG, "mraidNativeFeatureOpenBrowser " + url);
        // Opening the browser is treated as the ad's click: after the URL opens, click trackers
        // fire, the view is hidden and the click is logged, in that order.
        nativeFeatureProvider.openBrowser(url);
        S2SAdProvider.fireClickTrackers(clickTrackers, userAgent);
        mraidView.hide();
        logClickedEvent();
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
        Log.d(TAG, "mraidNativeFeatureStorePicture " + url);
        nativeFeatureProvider.storePicture(url);
    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {
        Log.d(TAG, "mraidNativeFeatureSendSms " + url);
        nativeFeatureProvider.sendSms(url);
    }

	/**
	 * Interstitials have no fixed ad size, so asking for one throws instead of returning a value.
	 */
	@Override
	public int getAdWidth()
	{
		throw new RuntimeException("Not applicable to interstitials.");
	}

	@Override
	public int getAdHeight()
	{
		throw new RuntimeException("Not applicable to interstitials.");
	}

	@Override
	public int getScreenWidth()
	{
		// Screen measurements are delegated to the ad manager that belongs to the owning
		// interstitial.
		return interstitial.adManagerCallback.getAdManager().getScreenWidthLP();
	}

	@Override
	public int getScreenHeight()
	{
		return interstitial.adManagerCallback.getAdManager().getScreenHeightLP();
	}

	@Override
	public float getDPI()
	{
		// Density also comes from the owning interstitial's ad manager rather than from this
		// object.
		return interstitial.adManagerCallback.getAdManager().getDPI();
	}
}

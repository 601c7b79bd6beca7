/*
 * Serves banner ads whose HTML is produced by a downloaded script template. requestFreshAd runs
 * the template's script through S2SProtocol and blocks on adReceivedCond. The script calls back
 * through a JSInterface: loadAd builds a hidden MRAID view on the UI thread, and fail clears the
 * timestamps. mraidViewLoaded polls the WebView's content height and signals the waiting request
 * once content appears. switchToActive promotes the pending view to active and fires impression
 * trackers, switchedToIdle tears the active view down, and clicks fire click trackers over HTTP.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.torroza.sourcekit.mraid.MRAIDBrowser;
import o7.org.torroza.sourcekit.mraid.MRAIDNativeFeatureListener;
import o7.org.torroza.sourcekit.mraid.MRAIDView;
import o7.org.torroza.sourcekit.mraid.MRAIDViewListener;
import o7.org.torroza.sourcekit.mraid.internal.MRAIDNativeFeatureManager;
import o7.org.torroza.sourcekit.mraid.nativefeature.MRAIDNativeFeatureProvider;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class S2SAdProvider extends AdProviderBase implements S2SProtocol.JSCallback, MRAIDNativeFeatureListener, MRAIDViewListener {
	private static final String TAG = S2SAdProvider.class.getName();
	
    /**
     * Base URL given to every MRAID view created here, so ad HTML loads against a placeholder
     * scheme instead of a real origin.
     */
    static final String O7FAKEURLPREFIX = "o7fake://";

    /**
     * Read by the native feature provider's openBrowser override; false sends links to an external
     * ACTION_VIEW intent.
     */
    static boolean useBuiltInBrowser = true;
    static public boolean useBuiltInBrowser() { return useBuiltInBrowser; }
    
    static boolean disableDownloadManager = false;
    /**
     * Stores the flag and also writes its negation into a static field of MRAIDBrowser, so both
     * stay in step.
     */
    static public void setDownloadManagerDisabled(boolean disableDownloadManager_) {
        disableDownloadManager = disableDownloadManager_;
        MRAIDBrowser.a = !disableDownloadManager;
    }
    
    /**
     * Empty, so neither the feature manager nor any created view is told of any native feature.
     */
    public static final String[] SUPPORTED_NATIVE_FEATURES = new String[] { } ;

    /**
     * pendingView is a loaded but not yet shown ad, and activeView is the one on screen; every
     * access synchronizes on the holder instance.
     */
    private class CurrentViews {
        O7MRAIDView activeView;
        O7MRAIDView pendingView;
    }
    
    private class O7MRAIDView extends MRAIDView {
        public O7MRAIDView(Context context, String baseUrl, String htmlData,
                String[] supportedNativeFeatures,
                MRAIDViewListener listener, MRAIDNativeFeatureListener nativeFeatureListener) {
            super(context, baseUrl, htmlData, supportedNativeFeatures, listener, nativeFeatureListener);
        }

        // destruction is deferred so the view can finish detaching first
        @Override
        public void destroy() {
            // Posts to the main looper so the base destroy runs on the UI thread 3000 ms after the
            // call, whichever thread calls it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    O7MRAIDView.super.destroy();
                }
            }, 3000);
        }
    };
    
	/**
	 * Holds a strong reference to each live script interface from its creation until its destroy
	 * removes it; shared by all instances.
	 */
	private static Set<S2SProtocol.JSInterface> jsInterfaces = new HashSet<S2SProtocol.JSInterface>();
	
    private MRAIDNativeFeatureProvider nativeFeatureProvider;

    private CurrentViews currentViews = new CurrentViews();

    /**
     * Timestamps driving requestFreshAd: received is set when a view shows content, delivered when
     * a request returns it; -1 in both marks a failure.
     */
    private long lastAdReceived;
    private long lastAdDelivered;
    /**
     * Guards the two timestamps; the request thread waits on the condition, and fail or the
     * content-height check signals it.
     */
    private ReentrantLock adReceivedLock = new ReentrantLock();
    private Condition adReceivedCond = adReceivedLock.newCondition();
    private S2STemplate template;
    private String adProvider;
    private String userAgent;
    private String params;
    private String[] impressionTrackers;
    private String[] clickTrackers;
    private boolean enabled;
    
    public S2SAdProvider(AdManager adManager, int width, String adProvider_, String version, String params_) {
        super(adManager, width);
        adProvider = adProvider_;
        params = params_;

        alwaysHide = true;

        // If the template cannot be built, enabled stays false and template stays null, so the
        // provider reports itself disabled.
        try {
            template = S2STemplate.makeS2STemplate("banner", adProvider_, version);
            enabled = true;
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        
        MRAIDNativeFeatureManager cpcFeatures = new MRAIDNativeFeatureManager(adManager.getActivity(),
                new ArrayList<String>(Arrays.asList(SUPPORTED_NATIVE_FEATURES)));
        
        // Routes MRAID browser requests to the built-in browser or, when that is switched off, to
        // whatever activity handles ACTION_VIEW.
        nativeFeatureProvider = new MRAIDNativeFeatureProvider(adManager.getActivity(), cpcFeatures) {
                @Override
                public void openBrowser(String url) {
                    if (useBuiltInBrowser()) {
                        super.openBrowser(url);
                    } else {
                        adManager.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            };
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public void setup() {
    }

    /**
     * Runs on the UI thread: detaches the view's wrapper layout from its own parent, then destroys
     * the view; the finally block destroys the view even when it was never attached.
     */
    private void cleanUp(final O7MRAIDView mraidView) {
        if (mraidView != null) {
            adManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        View rl = (View) mraidView.getParent();
                        if (rl == null) {
                            return;
                        }
                        ViewGroup topLevel = (ViewGroup) rl.getParent();
                        if (topLevel == null) {
                            return;
                        }
                        topLevel.removeView(rl);
                    } finally {
                        mraidView.destroy();
                    }
                }
            });
        }
    }
    
    @Override
    protected void switchedToIdle() {
        super.switchedToIdle();
        
        synchronized (currentViews) {
            Log.d(TAG, "switchedToIdle = " + currentViews.activeView);
            
            // Clears the reference after scheduling cleanup, so getAdView returns null until the
            // next switchToActive.
            cleanUp(currentViews.activeView);
            currentViews.activeView = null;
        }
    }

    @Override
    protected void switchToActive() {
        super.switchToActive();

        synchronized (currentViews) {
            // The pending view becomes visible and the pending slot is freed, so isValid is false
            // until another ad loads.
            currentViews.activeView = currentViews.pendingView;
            currentViews.pendingView = null;

            Log.d(TAG, "switchToActive = " + currentViews.activeView);
        }

        // Uses whatever trackers the most recent script run set; they are null if the script set
        // none.
        fireImpressionTrackers(impressionTrackers, userAgent);
    }
    
    /**
     * Blocks the calling thread until the UI thread has replaced the pending view and attached it
     * to a new top-level layout.
     */
    private void loadActualAd(final String htmlPart) {
        Lock wait = new ReentrantLock();
        Condition cond = wait.newCondition();

        // The caller holds the lock before posting, and the UI runnable must take the same lock to
        // signal, so its signal cannot arrive before await has released the lock.
        wait.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        synchronized (currentViews) {

                            // Any earlier pending view that was never promoted is removed and
                            // destroyed before being replaced.
                            cleanUp(currentViews.pendingView);

                            currentViews.pendingView = new O7MRAIDView(adManager.getActivity(), O7FAKEURLPREFIX, htmlPart,
                                    SUPPORTED_NATIVE_FEATURES, S2SAdProvider.this, S2SAdProvider.this);
                            
                            RelativeLayout rl = createTopLevel(currentViews.pendingView);
                            rl.addView(currentViews.pendingView);

                            setupLayout(rl);

                            wait.lock();
                            try {
                                cond.signal();
                            } finally {
                                wait.unlock();
                            }
                        }
                    }
                });

            // An interrupt leaves the wait silently; the finally block still releases the lock.
            cond.await();
        } catch (InterruptedException e) {
        } finally {
            wait.unlock();
        }
    }

    // JSInterface methods

    private String getParams() {
        return params;
    }

    private void fail() {
        // Signals from a new thread because fail can be called inside setupURL on the thread that
        // already holds adReceivedLock; the new thread blocks until await releases the lock, so
        // the wakeup is not lost.
        new Thread() {
            public void run() {
                adReceivedLock.lock();
                try {
                    // Both set to -1, so the waiting request sees them equal and returns false;
                    // the next request resets them to 0.
                    lastAdReceived = lastAdDelivered = -1;
                    adReceivedCond.signal();
                } finally {
                    adReceivedLock.unlock();
                }
            }
        }.start();
    }

    /**
     * Returns the wrapper layout around the active view, or null when nothing is active.
     */
    @Override
    protected View getAdView() {
        synchronized (currentViews) {
            return currentViews.activeView == null ? null : (View) currentViews.activeView.getParent();
        }
    }

    // S2S stuff

    private void setupURL() {
        // Cleared before the new script runs, so a click or a showing cannot fire trackers set for
        // an earlier ad.
        clickTrackers = null;
        impressionTrackers = null;
        
        String htmlContent = template.getContent();
        // A null template body counts as a failed request right away.
        if (htmlContent == null) {
            fail();
        } else {
            S2SProtocol.execJS(adManager.getActivity(), htmlContent, new S2SProtocol.JSInterface(this) {
                {
                    // Instance initializer, so registration happens as soon as the interface
                    // object is created.
                    jsInterfaces.add(this);
                    Log.d(TAG, "+ jsInterfaces = " + jsInterfaces);
                }
                
                @Override
                @JavascriptInterface
                public void loadAd(final String htmlPart) {
                    // Posted to qhandler rather than run inline, since loadActualAd blocks its
                    // caller until the UI thread has built the view.
                    qhandler.post(new Runnable() {
                        public void run() {
                            loadActualAd(htmlPart);
                        }
                    });
                }

                @Override
                @JavascriptInterface
                public void fail() {
                    S2SAdProvider.this.fail();
                }

                @Override
                @JavascriptInterface
                public String getParams() {
                    return S2SAdProvider.this.getParams();
                }

                
                @Override
                @JavascriptInterface
                public void setClickTrackers(String[] urls) {
                    Log.d(TAG, "setClickTrackers = " + (urls == null ? "null" : Arrays.asList(urls)));
                    S2SAdProvider.this.userAgent = userAgent;
                    S2SAdProvider.this.clickTrackers = urls;
                }

                @Override
                @JavascriptInterface
                public void setImpressionTrackers(String[] urls) {
                    Log.d(TAG, "setImpressionTrackers = " + (urls == null ? "null" : Arrays.asList(urls)));
                    S2SAdProvider.this.userAgent = userAgent;
                    S2SAdProvider.this.impressionTrackers = urls;
                }
                
                @Override
                protected void destroy() {
                    super.destroy();
                    
                    // Drops the static reference taken in the initializer.
                    jsInterfaces.remove(this);
                    Log.d(TAG, "- jsInterfaces = " + jsInterfaces);
                }
            });
        }
    }

	/**
	 * Returns true only when a newly loaded view is pending and its timestamp has not yet been
	 * delivered; otherwise it runs the script and waits up to AD_REFRESH_TIMEOUT.
	 */
	@Override
	public boolean requestFreshAd() {
        // Example: delivered 0 and received 0 at start, so the script runs; a loaded view sets
        // received to the current time, and the recursive call then finds them unequal with a
        // pending view, copies received into delivered and returns true.
        if (! (lastAdDelivered != lastAdReceived && isValid())) {
            // Clears a previous failure so this request's result can be told apart from it.
            if (lastAdReceived == -1) {
                if (lastAdDelivered == -1) {
                lastAdDelivered = 0;
                }
                lastAdReceived = 0;
            }

            // Held from before the script starts until await releases it, so no signal can be
            // missed between setupURL and the wait.
            adReceivedLock.lock();
            try {
                setupURL();

                if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    // A change means a view reported content; the recursive call then passes the
                    // first test and returns true. Equal values after a signal mean failure or an
                    // empty page, and the method returns false.
                    if (lastAdDelivered != lastAdReceived) {
                        return requestFreshAd();
                    }
                } else {
                    // Only a real timeout sets a fail reason; a failure reported by the script
                    // returns false without one.
                    failReason = "fail-timeout";
                }
            } catch (InterruptedException e) {
            } finally {
                adReceivedLock.unlock();
            }

            return false;
        }

        lastAdDelivered = lastAdReceived;
		return true;
	}
	
    // true = fresh ad available & ready to be displayed
    private boolean isValid() {
        // Synchronized because the UI thread replaces pendingView inside loadActualAd.
        synchronized (currentViews) {
            return currentViews.pendingView != null;
        }
    }

    // MRAIDViewListener implementation below
	
	@Override
	public void mraidViewLoaded(final MRAIDView mraidView, String url) {
        Log.d(TAG, "mraidViewLoaded = " + url);

        // Content height is polled because the view reports loaded before its content has any
        // height.
        final WebView webView = mraidView.getCurrentWebView();
        
        class ContentHeightCheck implements Runnable {
            static final int CONTENT_HEIGHT_CHECK_MILLIS = 250;

            ContentHeightCheck() {
                // Each instance schedules itself on the main looper at construction, so creating
                // one starts the next 250 ms poll.
                new Handler(Looper.getMainLooper()).postDelayed(this, CONTENT_HEIGHT_CHECK_MILLIS);
            }
            
            @Override
            public void run() {
                // Stops polling once this view is no longer the pending one, either replaced by a
                // newer ad or already promoted.
                synchronized (currentViews) {
                    if (mraidView != currentViews.pendingView) {
                        return;
                    }
                }
                
                Log.d(TAG, "getContentHeight = " + webView.getContentHeight());
                
                // Keeps polling while the page is still empty and ads are visible; once ads are
                // hidden, an empty page ends the poll so the waiting request can return.
                if (webView.getContentHeight() == 0 && adManager.adsVisible()) {
                    new ContentHeightCheck();
                } else {
                    adReceivedLock.lock();
                    try {
                        // A failure (-1) is not overwritten, and an empty page leaves the
                        // timestamp alone, so the request returns false.
                        if (lastAdReceived != -1 && webView.getContentHeight() > 0) {
                            lastAdReceived = System.currentTimeMillis();
                        }
                        // Signals in every case so the waiting request wakes before its timeout.
                        adReceivedCond.signal();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            }
        }
            
        new ContentHeightCheck();
    }

    @Override
    public void mraidViewExpand(MRAIDView mraidView) {
    }

    @Override
    public void mraidViewClose(MRAIDView mraidView) {
    }

    /**
     * Accepts every resize request unchanged; the values are only logged.
     */
    @Override
    public boolean mraidViewResize(MRAIDView mraidView, int width,
            int height, int offsetX, int offsetY) {
        Log.d(TAG, "mraidViewResize [" + offsetX + "," + offsetY + "] (" + width + "x" + height + ")");
        
        return true;
    }
    
    /**
     * Fires a GET on its own thread, one thread per URL; a null URL is ignored.
     */
    public static void fireURL(final String url, final String ua) {
        if (url != null) {
            new Thread() {
                public final void run() {
                    Log.v("S2SAdProvider", "fireURL, url = "+ url);
                    
                    HttpClient client = new DefaultHttpClient();
                    
                    try {
                        HttpParams httpParams = client.getParams();
                        HttpProtocolParams.setUserAgent(httpParams, ua);
                        
                        Log.v("S2SAdProvider", "fireURL, ua = "+ ua);
                        
                        // The ad refresh timeout serves as both the connect and the read timeout,
                        // cast to int milliseconds.
                        HttpConnectionParams.setConnectionTimeout(httpParams, (int) AdManager.AD_REFRESH_TIMEOUT);
                        HttpConnectionParams.setSoTimeout(httpParams, (int) AdManager.AD_REFRESH_TIMEOUT);
                        
                        HttpGet get = new HttpGet(url);
                        HttpResponse response = client.execute(get);
                        StatusLine statusLine = response.getStatusLine();

                        Log.v("S2SAdProvider", "statusLine = "+ statusLine);
                        
                        // Any status other than 200, or a missing body, ends the request without
                        // reading it.
                        if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                            return;
                        }
                        
                        HttpEntity entity = response.getEntity();
                        if (entity == null) {
                            return;
                        }
                        
                        // Reads the body to its end so the connection can be released.
                        entity.consumeContent();
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    } finally {
                        // Runs after success, early return or exception, so each call's client is
                        // shut down.
                        client.getConnectionManager().shutdown();
                    }
                }
            }.start();
        }
    }

    static void fireImpressionTrackers(String[] impressionTrackers, String ua) {
        if (impressionTrackers != null) {
            for (String tracker: impressionTrackers) {
                fireURL(tracker, ua);
            }
        }
    }
    
    static void fireClickTrackers(String[] clickTrackers, String ua) {
        if (clickTrackers != null) {
            for (String tracker: clickTrackers) {
                fireURL(tracker, ua);
            }
        }
    }

    @Override
    protected void adClicked() {
        super.adClicked();

        // Uses the trackers set by the most recent script run; null means none are fired.
        fireClickTrackers(clickTrackers, userAgent);
    }

	// MRAIDNativeFeatureListener
	
    @Override
    public void mraidNativeFeatureCallTel(String phoneNumber) {
        Log.d(TAG, "mraidNativeFeatureCallTel " + phoneNumber);
        
        nativeFeatureProvider.callTel(phoneNumber);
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

        nativeFeatureProvider.openBrowser(url);

        // Opening a browser from the ad counts as a click, so click trackers fire after the link
        // opens.
        adClicked();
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

    @Override
    public String getName() {
        return super.getName() + "-" + adProvider;
    }
        
    @Override
    public int getAdWidth() {
        return getWidth();
    }

    @Override
    public int getAdHeight() {
        return getHeight();
    }

    @Override
    public int getScreenWidth() {
        return adManager.getScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        return adManager.getScreenHeight();
    }

    @Override
    public float getDPI() {
        return adManager.getDPI();
    }

    @Override
    public boolean invalidateOnPause() {
        // Asks for invalidation on pause only on platform versions before HONEYCOMB.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    @Override
    public String toString() {
        return "adProvider = s2s:"+adProvider;
    }

}

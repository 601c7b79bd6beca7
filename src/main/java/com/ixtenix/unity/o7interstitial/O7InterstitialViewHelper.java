/*
 * Shows a preloaded HTML interstitial in a WebView placed inside the includeID container, taken
 * from the dialog if there is one and from the activity otherwise. preload loads the page, and the
 * per-load client marks it preloaded on the first page finish, keeps its close URL and load time,
 * and calls the callback. showInternal inflates the layout, attaches the WebView and reveals the
 * close button after a second. Closing reports timings; a link in the page opens outside. Either
 * way markAsShown destroys the WebView, so each show needs a fresh preload.
 */
package com.ixtenix.unity.o7interstitial;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.unity.R;

public abstract class O7InterstitialViewHelper extends AbstractSoftViewHelper {

    private final static String TAG = O7InterstitialViewHelper.class.getName();

    private final Activity main;
    /**
     * Resource id of the container view that hosts the interstitial.
     */
    private final int includeID;
    private WebView webView;
    private String closeUrl;

    /**
     * Set on page finish and cleared on each preload or close; volatile so that readers on other
     * threads see the current value.
     */
    private volatile boolean preloaded = false;

    private O7InterstitialLoadedCallback callback;

    /**
     * Reset by showInternal so that the page's Init() script runs again on the first layout after
     * the WebView is attached.
     */
    private boolean jsInitCalled = false;

    /**
     * Times in milliseconds used for the dtLoad and dtWait values reported on close.
     */
    private long requestTs;
    private long creativeLoadedTs;

    public O7InterstitialViewHelper(Activity main, int includeID) {
        this.main = main;
        this.includeID = includeID;
    }

    public boolean preload(O7InterstitialData data, O7InterstitialLoadedCallback callback) {
        this.callback = callback;

        // Refuses while an interstitial is on screen, leaving the visible WebView alone; the
        // callback has already been replaced by this point.
        if (isShown()) {
            return false;
        }

        // Cleared so that a page from an earlier load cannot count as preloaded for this data.
        preloaded = false;
        closeUrl = null;


        if (data != null && data.fullScreenNewsHtmlUrl != null) {
            // The WebView is kept across preloads and rebuilt only after markAsShown destroys it.
            if (webView == null) {
                webView = new WebView(main) {
                    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                        super.onLayout(changed, left, top, right, bottom);

                        // Init() runs on every size change and once after each attach; posting it
                        // defers the script until the layout pass is over.
                        if (changed || !jsInitCalled) {
                            jsInitCalled = true;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        loadUrl("javascript:Init();");
                                    } catch (Exception e) {
                                        // ignore
                                    }
                                }
                            });
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= 11) {
                    // The software layer is set only on API 11 and later, where setLayerType
                    // exists.
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                webView.getSettings().setJavaScriptEnabled(true);
            }
            // A new client each time, so the page finished reports this preload's data.
            webView.setWebViewClient(new O7WebViewClient(data));
            requestTs = System.currentTimeMillis();
            // requestTs is sent with the request and also kept as the start time for dtLoad; since
            // it is appended with &, the page URL must already hold a query string.
            webView.loadUrl(data.fullScreenNewsHtmlUrl + "&requestTs=" + requestTs);
            return true;
        } else {
            return false;
        }
    }

    private void markAsShown() {
        // Dropping the destroyed WebView makes a later show fail its null check until preload
        // builds a new one.
        webView.destroy();
        webView = null;

        preloaded = false;
        closeUrl = null;
    }

    protected void showInternal() {
        // Nothing has finished loading, so the subclass is told instead of an empty view being
        // shown.
        if (!preloaded) {
            reportWontShow();
            return;
        }

        ViewGroup includeO7Interstitial;
        if (getDialog() == null) {
            includeO7Interstitial = (ViewGroup) main.findViewById(includeID);
        } else {
            includeO7Interstitial = (ViewGroup) getDialog().findViewById(includeID);
        }
        // Children left in the container mean an interstitial is still inflated; hideInternal
        // clears them.
        if (includeO7Interstitial.getChildCount() > 0) {
            reportWontShow();
            return;
        }

        if (getDialog() == null) {
            main.getLayoutInflater().inflate(R.layout.news_html_fullscreen, includeO7Interstitial);
        } else {
            getDialog().getLayoutInflater().inflate(R.layout.news_html_fullscreen, includeO7Interstitial);
        }

        final long creativeDisplayedTs = System.currentTimeMillis();

        // Hidden at first and made visible after 1000 ms below, but only if the view is still
        // shown by then.
        includeO7Interstitial.findViewById(R.id.closeNewsHtml).setVisibility(View.GONE);
        includeO7Interstitial.findViewById(R.id.closeNewsHtml).setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);

                hideImpl();

                // closeUrl is read here, before markAsShown clears it. For example, requestTs
                // 1000, load at 1800, display at 5000 and close at 9000 give dtClose=4000,
                // dtWait=3200 and dtLoad=800.
                if (closeUrl != null) {
                    long creativeClosedTs = System.currentTimeMillis();
                    String url = closeUrl + "&dtClose=" + (creativeClosedTs - creativeDisplayedTs);
                    url += "&dtWait=" + (creativeDisplayedTs - creativeLoadedTs);
                    url += "&dtLoad=" + (creativeLoadedTs - requestTs);

                    final String finalUrl = url;
                    // The GET runs on the dispatcher queue rather than in the touch handler, and
                    // failures are only printed.
                    QueueDispatcher.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RESTClient.executeGet(finalUrl);
                                System.identityHashCode("Close button callback success: " + finalUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                markAsShown();
            }
        });

        final ViewGroup container = includeO7Interstitial;
        includeO7Interstitial.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShown() && container != null && container.findViewById(R.id.closeNewsHtml) != null) {
                    container.findViewById(R.id.closeNewsHtml).setVisibility(View.VISIBLE);
                }
            }
        }, 1000);

        // Lets the WebView's next layout call Init() for this display.
        jsInitCalled = false;
        ViewGroup webViewPlaceholder = (ViewGroup) includeO7Interstitial.findViewById(R.id.newsWebViewPlaceholder);
        if (webViewPlaceholder == null) {
            reportWontShow();
            return;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // After markAsShown the WebView is gone, so the show is refused.
        if (webView == null) {
            reportWontShow();
            return;
        }
        webViewPlaceholder.addView(webView, layoutParams);
        includeO7Interstitial.setVisibility(View.VISIBLE);
    }

    public void reportWontShow() {
        // Do nothing in default implementation
    }

    protected void hideInternal() {
        ViewGroup includeO7Interstitial;
        if (getDialog() == null) {
            includeO7Interstitial = (ViewGroup) main.findViewById(includeID);
        } else {
            includeO7Interstitial = (ViewGroup) getDialog().findViewById(includeID);
        }
        ViewGroup webViewPlaceholder = (ViewGroup) includeO7Interstitial.findViewById(R.id.newsWebViewPlaceholder);
        if (webViewPlaceholder != null) {
            // The WebView is detached before the inflated layout is cleared, which leaves the
            // container empty for the next showInternal child check.
            webViewPlaceholder.removeView(webView);
        }
        includeO7Interstitial.setVisibility(View.GONE);

        if (includeO7Interstitial.getChildCount() > 0) {
            includeO7Interstitial.removeAllViews();
        }
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    @Override
    public boolean canShowInternal() {
        return true;
    }

    @Override
    protected boolean onBackPressedInternal() {
        hideImpl();
        // Back always hides the interstitial and is reported as handled.
        return true;
    }

    @Override
    protected void cancelInternal() {
        // Do nothing in default implementation
    }

    public abstract void hideImpl();

    private class O7WebViewClient extends WebViewClient {
        private O7InterstitialData data;

        public O7WebViewClient(O7InterstitialData data) {
            this.data = data;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String openUrl = url;
            if (openUrl.startsWith("o7urlhttp://")) {
                openUrl = openUrl.replace("o7urlhttp://", "http://");
            }

            // Any navigation from the page ends the interstitial: it is hidden, the WebView is
            // destroyed and the URL opens outside; returning true stops the WebView from loading
            // it.
            hideImpl();
            markAsShown();

            ActionUtils.openUri(main, Uri.parse(openUrl));

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished can fire more than once for a load, so only the first call marks the
            // page preloaded and calls back.
            if (!preloaded) {
                preloaded = true;

                // The close URL comes from the data this client was built with, so it matches the
                // page just loaded.
                closeUrl = data.closeUrl;
                creativeLoadedTs = System.currentTimeMillis();

                if (callback != null) {
                    callback.onInterstitialLoaded(data);
                }
            }

        }
    }
}

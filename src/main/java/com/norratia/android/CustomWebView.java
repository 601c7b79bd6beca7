/*
 * Wraps a WebView that fills this layout and adds pull-to-refresh and keyboard-driven shifting
 * around it. A touch listener on the WebView nudges its scroll on every press; when refreshable, a
 * press at the top adds a thin bar (id 100) that widens as the finger pulls down, and reaching the
 * configured fraction of the view height removes the bar and calls every registered listener.
 * watchKeyboardLayout, once called, watches global layouts and translates the whole view up when
 * the window's visible height shrinks. The remaining public methods forward to the inner WebView,
 * which destroy releases and nulls, so they need a live WebView.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;

@SuppressLint("ClickableViewAccessibility")
public class CustomWebView extends RelativeLayout {

    private WebView webView;
    /**
     * -1 until watchKeyboardLayout records the first visible height.
     */
    private int lastVisibleHeight = -1;
    /**
     * Stays null until the first global layout after watchKeyboardLayout finds params set.
     */
    private ViewGroup.LayoutParams originalLayoutParams = null;

    private boolean isRefreshable = false;
    private boolean isTouching = false;
    private float touchStartY;
    /**
     * With the default, a pull of 30% of the view height triggers a refresh.
     */
    private float refreshDistanceFraction = .3f;
    /**
     * A set, so adding the same listener twice registers it once; call order is unspecified.
     */
    private HashSet<PullToRefreshListener> refreshListeners = new HashSet<PullToRefreshListener>();

    interface PullToRefreshListener {
        void onRefresh();
    }

    public CustomWebView(Context context) {
        super(context);
        webView = new WebView(context);
        initWebView();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context, attrs);
        initWebView();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        webView = new WebView(context, attrs, defStyle);
        initWebView();
    }

    private void initWebView() {
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Transparent, so this layout's own background shows through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        addView(webView);

        final CustomWebView owner = this;

        webView.setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("deprecation")
            @SuppressLint({"ClickableViewAccessibility", "NewApi"})
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so a disabled WebView neither handles it nor
                // feeds the refresh logic.
                if (!v.isEnabled()) {
                    return true;
                }

                // getAction is compared whole, so secondary-pointer actions with index bits never
                // match these cases.
                switch (event.getAction()) {
                // Scroll down by one pixel and back to the original position
                case MotionEvent.ACTION_DOWN:
                    // Both scrollTo calls keep the horizontal offset and end at the starting Y, so
                    // the visible position is unchanged.
                    int oldY = webView.getScrollY();
                    webView.scrollTo(webView.getScrollX(), webView.getScrollY() + 1);
                    webView.scrollTo(webView.getScrollX(), oldY);
                    break;
                }

                if (owner.isRefreshable) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        owner.isTouching = true;
                        owner.touchStartY = event.getY();
                        // The bar exists at most once and is only created while this layout itself
                        // is not scrolled.
                        if (owner.findViewById(100) == null && owner.getScrollY() == 0) {
                            // xdpi/160 turns 4 dp into pixels: at 320 xdpi the bar is round(2 * 4)
                            // = 8 px tall and starts 0 px wide.
                            float dpi = owner.getContext().getResources().getDisplayMetrics().xdpi;

                            RelativeLayout.LayoutParams refreshParams = new RelativeLayout.LayoutParams(0, Math.round((dpi / 160) * 4));
                            refreshParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            refreshParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            LinearLayout refreshIndicator = new LinearLayout(owner.getContext());
                            refreshIndicator.setLayoutParams(refreshParams);
                            refreshIndicator.setId(100);
                            refreshIndicator.setBackgroundResource(Norratia.getResourceIdByName("color", "norratiaButtonActive"));
                            owner.addView(refreshIndicator);
                        }
                        break;
                    // Releasing or cancelling ends the gesture and drops the bar without a
                    // refresh.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        owner.isTouching = false;
                        View view = owner.findViewById(100);
                        if (view != null) {
                            owner.removeView(view);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only pulls while the page cannot scroll further up count; otherwise the
                        // move scrolls the page normally.
                        if (owner.isTouching && !owner.webView.canScrollVertically(-1)) {
                            LinearLayout refreshIndicator = (LinearLayout) owner.findViewById(100);
                            if (refreshIndicator != null) {
                                float distance = event.getY() - owner.touchStartY;
                                // An upward move drags the start point along, so the pull is
                                // measured from the highest point reached: start 200, move to 150
                                // gives start 150 and distance 0.
                                if (distance < 0) {
                                    owner.touchStartY = owner.touchStartY + distance;
                                    distance = 0;
                                }
                                // Height 1000 and fraction 0.3 give a 300 px threshold; a 75 px
                                // pull yields 0.25, and the square root below makes the bar half
                                // the view width. At 300 px or more the value clamps to 1.
                                float fraction = Math.min(Math.max(distance / (owner.getHeight() * owner.refreshDistanceFraction), 0f), 1f);
                                if (fraction == 1) {
                                    Norratia.Logger.log("CustomWebView", "Reloading page.");
                                    // Removing the bar first makes later moves of the same gesture
                                    // find no bar, so listeners fire once per press.
                                    owner.removeView(refreshIndicator);
                                    for (PullToRefreshListener listener : owner.refreshListeners) {
                                        listener.onRefresh();
                                    }
                                }
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refreshIndicator.getLayoutParams();
                                params.width = (int) ((float) owner.getWidth() * Math.pow(fraction, .5f));
                                refreshIndicator.setLayoutParams(params);
                            }
                        }
                        break;
                    }
                }
                // Returning false lets the WebView handle every event as usual after this
                // bookkeeping.
                return false;
            }
        });
    }

    /**
     * Height of the window area left uncovered by system decorations such as the status bar or an
     * overlaying keyboard.
     */
    private int getVisibleDisplayHeight() {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    @SuppressLint("NewApi")
    final void watchKeyboardLayout() {
        // setTranslationY exists only from API 11, so older versions get no shifting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            lastVisibleHeight = getVisibleDisplayHeight();

            final CustomWebView owner = this;
            // Each call adds another listener; none is ever removed.
            owner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    // Capture the layout params once they are available
                    if (owner.originalLayoutParams == null) {
                        owner.originalLayoutParams = owner.getLayoutParams();
                    }
                    if (owner.originalLayoutParams != null) {
                        int visibleHeight = owner.getVisibleDisplayHeight();

                        if (visibleHeight != lastVisibleHeight) {
                            int screenHeight = owner.getRootView().getHeight();
                            View mainView = owner.getRootView().findViewById(Norratia.getResourceIdByName("id", "norratia_main"));
                            // Returning here leaves lastVisibleHeight unchanged, so the next
                            // layout pass tries again.
                            if (mainView == null) {
                                return;
                            }
                            int mainViewBottom = mainView.getBottom();

                            int heightDiff = screenHeight - visibleHeight;
                            if (heightDiff > 0) {
                                // Screen 1920, visible 1200, main view bottom 1800: diff 720 and
                                // translation -720 + 120 = -600, lifting by the covered height
                                // minus the space below the main view. A diff of 0 resets the
                                // translation to 0.
                                int translationValue = -heightDiff + (screenHeight - mainViewBottom);
                                owner.setTranslationY(translationValue);
                            } else {
                                owner.setTranslationY(-heightDiff);
                            }
                            Norratia.Logger.log("ClickCorrectWebView", "translating by " + heightDiff);
                            lastVisibleHeight = visibleHeight;
                        }
                    }
                }
            });
        }
    }

    public void addPullToRefreshListener(PullToRefreshListener listener) {
        refreshListeners.add(listener);
    }

    /**
     * A second call does nothing; afterwards the forwarding methods have no WebView to use.
     */
    public void destroy() {
        if (webView != null) {
            removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadData(String html, String mimeType, String encoding) {
        webView.loadData(html, mimeType, encoding);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void postUrl(String url, byte[] bytes) {
        webView.postUrl(url, bytes);
    }

    public void removePullToRefreshListener(PullToRefreshListener listener) {
        refreshListeners.remove(listener);
    }

    public void setIsRefreshable(boolean newValue) {
        this.isRefreshable = newValue;
    }

    /**
     * Sets the fraction of this view's height the user must pull down to
     * trigger a refresh.
     *
     * @param fraction fraction of the view's height
     */
    public void setRefreshDistanceHeightFraction(float fraction) {
        // No range check: values above 1 need a pull longer than the view itself.
        this.refreshDistanceFraction = fraction;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }
}

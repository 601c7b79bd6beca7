/*
 * Shows the grid as a full-screen WebView overlay inside the container view includeID, looked up
 * in the dialog when one exists and in the activity otherwise. showInternal builds the overlay
 * only when the container is empty, loads loadUrl with optional orientation and timestamp
 * parameters, and wires a close button; hideInternal hides and empties the container so the next
 * show builds it again. On a landscape screen whose scaleFactor is "1.0" the activity is forced to
 * portrait while the grid is up, and rotated records that so hiding can turn it back. A link
 * tapped in the page closes the grid and is either opened at once or kept for an instruction
 * screen in child mode.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;

public abstract class GridSoftViewHelper extends AbstractSoftViewHelper {
	protected Activity main;
	private final SoftNewsManager.NewsReportingClient newsReportingClient;
	private int includeID;
	private String urlToOpen;
	/**
	 * True only between the forced switch to portrait in showInternal and the restore in
	 * hideInternal; while true, the landscape parameter is left out of the URL.
	 */
	private boolean rotated = false;
	
	/**
	 * Null until setLoadUrl is called; while null, canShowInternal returns false and showInternal
	 * only logs the click.
	 */
	private String loadUrl = null;
    private boolean passParams = true;
    private int closeButton = R.drawable.close_news;

    public GridSoftViewHelper(Activity activity, int includeID) {
        // The two-argument form requires the activity itself to implement
        // SoftNewsManager.NewsReportingClient, or the cast throws ClassCastException.
        this (activity, (SoftNewsManager.NewsReportingClient) activity, includeID);
    }
	
	public GridSoftViewHelper(Activity main, SoftNewsManager.NewsReportingClient newsReportingClient, int includeID) {
		this.main = main;
		this.newsReportingClient = newsReportingClient;
		this.includeID = includeID;
	}
	
	public void init() {
		// nothing
	}
	/**
	 * Called by the WebView client in child mode after the tapped URL was stored with
	 * setUrlToOpen; empty here, so subclasses supply the screen.
	 */
	public void showInstruction() {
		// nothing
	}

    protected void notifyGridShown() {
    }

    protected void notifyGridHidden() {
    }

    /**
     * Read by O7WebViewClient to choose between keeping a tapped link for showInstruction and
     * opening it at once.
     */
    public boolean isChildMode() {
		return false;
	}
	
	public void setUrlToOpen(String urlToOpen) {
		this.urlToOpen = urlToOpen;
	}
	
	public String getUrlToOpen() {
		return urlToOpen;
	}
	
	public void openUrl() {
		openUrl(getUrlToOpen());
	}
	
	/**
	 * Always returns true, whatever ActionUtils.openUri does with the URI.
	 */
	public boolean openUrl(String url) {
		ActionUtils.openUri(main, Uri.parse(url));
		return true;
	}
	
    /**
     * The value is ignored and this is returned, so the setter calls can still be chained.
     */
    public GridSoftViewHelper setRows(int rows) {
        return this;
    }

    public GridSoftViewHelper setCols(int cols) {
        return this;
    }
    
    public GridSoftViewHelper setBgnd(int... bgnd) {
        return this;
    }

    public void setLoadUrl(String url) {
        setLoadUrl(url, true);
    }

    /**
     * With passParams false the URL is loaded exactly as given, without orientation or timestamp.
     */
    public void setLoadUrl(String url, boolean passParams) {
        loadUrl = url;
        this.passParams = passParams;
    }

    public void setCloseButton(int id) {
        this.closeButton = id;
    }

	@Override
	protected void showInternal() {
	    newsReportingClient.getReport().logEvent("grid_click", "promo_type", "grid");

	    if (loadUrl != null) {
	        ViewGroup gridScreen;
            if (getDialog() == null)
                gridScreen = (ViewGroup) main.findViewById(includeID);
            else
                gridScreen = (ViewGroup) getDialog().findViewById(includeID);

    		// A child in the container means the overlay is already built, so a repeated show only
    		// logs the click.
    		if (gridScreen.getChildCount() <= 0) {
                // do not pass taps to the bottom layer
                View.OnTouchListener dummyListener = new View.OnTouchListener() {
                    public final boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                };
                // The listener consumes every touch on the container so taps don't reach the views
                // beneath the overlay.
                gridScreen.setOnTouchListener(dummyListener);

                // The portrait switch applies only in landscape and only when the scaleFactor
                // string is exactly "1.0".
                if (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (main.getString(R.string.scaleFactor).equals("1.0")) {
                        // rotate to portrait as long as the grid is shown
                        rotated = true;
                        main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }

                if (getDialog() == null)
                    main.getLayoutInflater().inflate(R.layout.grid_html, gridScreen);
                else
                    getDialog().getLayoutInflater().inflate(R.layout.grid_html, gridScreen);

                WebView myWebView = (WebView) gridScreen.findViewById(R.id.gridWebView);

                // A new client is made for each build, so its one-time Init call runs once for
                // every grid shown.
                myWebView.setWebViewClient(new O7WebViewClient());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                WebSettings ws = myWebView.getSettings();
                ws.setJavaScriptEnabled(true);

                String url = loadUrl;
                // Parameters are appended with "&", so loadUrl must already carry a query string;
                // for "…/grid?x=1" in portrait this gives "…/grid?x=1&requestTs=" plus the current
                // milliseconds, and in landscape without rotation "&landscape=true" goes before
                // the timestamp.
                if (passParams)
                  url += (main.getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE && !rotated ? "&landscape=true" : "") + "&requestTs=" + System.currentTimeMillis();

                myWebView.loadUrl(url);
                ((ImageView) gridScreen.findViewById(R.id.closeGridHtml)).setImageResource(closeButton);

                // The close button reacts on release and leaves the actual hiding to the
                // subclass's hideImpl.
                gridScreen.findViewById(R.id.closeGridHtml).setOnTouchListener(new ButtonOnActionTouchListener() {
                    @Override
                    public void onRelease(View v, MotionEvent event) {
                        super.onRelease(v, event);
                        GridSoftViewHelper.this.hideImpl();
                        GridSoftViewHelper.this.logEvent("GridClose");
                    }
                });

                gridScreen.setVisibility(View.VISIBLE);
                notifyGridShown();
            }
        }
	}

    public boolean isRotated() {
        return rotated;
    }

    @Override
	protected void hideInternal() {
	    // Undoes the forced portrait; API 9 and later gets sensor landscape, so either landscape
	    // side is allowed.
	    if (rotated) {
	        // rotate back to landscape
            rotated = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        ViewGroup gridScreen;
        if (getDialog() == null)
            gridScreen = (ViewGroup) main.findViewById(includeID);
        else
            gridScreen = (ViewGroup) getDialog().findViewById(includeID);
        gridScreen.setVisibility(View.GONE);

        // Emptying the container makes the next showInternal find no children and rebuild the
        // WebView.
        if (gridScreen.getChildCount() > 0)
        	gridScreen.removeAllViews();
        
        logEvent("GridClose");

		GridManager.showFreeGridAtStartup(main, true);
		notifyGridHidden();
	}

    @Override
    protected boolean canShowInternal() {
        return loadUrl != null;
    }

    @Override
	protected void cancelInternal() {
		// nothing
	}

	@Override
	protected boolean onBackPressedInternal() {
		// Back press always closes the grid through hideImpl and is reported as handled.
		hideImpl();
		return true;
	}
	
	/**
	 * Subclasses decide how the grid is hidden; the close button, the back press and every tapped
	 * link go through it.
	 */
	public abstract void hideImpl();
	
	private class O7WebViewClient extends WebViewClient {

        private boolean pageLoaded = false;

        /**
         * Returning true for every URL keeps the WebView from navigating away from the grid page.
         */
        @Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Fix url scheme - http should be there always
			if (url.startsWith("o7urlhttp://")) {
				url = url.replace("o7urlhttp://", "http://");
			}

			// link in the grid clicked
			if (isChildMode()) {
				hideImpl();
				setUrlToOpen(url);
				showInstruction();
			} else {
				hideImpl();
                openUrl(url);
			}

			return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished can fire more than once, so the flag lets the page's JavaScript Init
            // function run only after the first finished page.
            if (!pageLoaded) {
                pageLoaded = true;
                try {
                    view.loadUrl("javascript:Init();");
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}

/*
 * Loads an ad's HTML into an inner WebView (ADView) and reacts to mm4rm markers in URLs that MM4RM
 * ads load. An expand marker records the view's bounds and posts expandAd, which moves the WebView
 * into a full-size layout, parks it in the static s_List and starts TorrozaActivity with the
 * ADView's id; the activity then claims it through getWebView. A collapse marker or the back key
 * dismisses that activity, and the WebView's detach then posts restoreAdView, which returns it
 * here at its recorded size. The m_Expanding, m_Expanded and m_Closing checks run under this
 * object's lock so repeated markers are ignored while a move is underway.
 */
package com.torroza.android.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.torroza.android.TorrozaActivity;
import com.torroza.android.TorrozaAdManager;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shows one ad's WebView. An mm4rm=expand URL moves the WebView into a full-screen layout shown by
 * TorrozaActivity, and collapse moves it back here.
 */
public class TorrozaAdLayout extends RelativeLayout
{
	/**
	 * Each ADView takes the next number as its id. The id travels in the intent extra so
	 * TorrozaActivity can find its layout in s_List.
	 */
	private static volatile int s_Sequence = 0;
	/**
	 * Expanded layouts waiting for TorrozaActivity; getWebView removes each one as it is claimed.
	 */
	private static ArrayList<RelativeLayout> s_List = new ArrayList<RelativeLayout> ();
	private static final int FP = LayoutParams.FILL_PARENT;
	
	private ADView _webView;
	private TorrozaAd _ad;
	/**
	 * Set once, the first time a non-MM4RM ad starts a new page after finishing one.
	 */
	private boolean m_FixedHeight;
	int m_ID;
	/**
	 * m_Finished is true between onPageFinished and the next onPageStarted; m_Expanding lasts from
	 * the expand marker to expandAd; m_Closing from collapse to restoreAdView.
	 */
	private boolean m_Expanding, m_Finished, m_Closing;
	/**
	 * -1 means not yet captured; values are cast to short.
	 */
	private short originalLeft = -1, originalTop = -1, originalRight = -1, originalBottom = -1;
	private volatile RelativeLayout m_Expanded = null;
	private final AdLayout m_Layout = new URLAdLayout ();
	
	public TorrozaAdLayout (TorrozaAd ad, Context context)
	{
		super (context);
		init (ad, context);
	}
	private void init (TorrozaAd ad, final Context context)
	{
		_ad = ad;
		_webView = new ADView (context); // Create the ad web view and its unique sequence number
		setLayoutParams (_webView, ad.getWidth (), ad.getHeight());
		_webView.setFocusableInTouchMode (false);
		_webView.setVerticalScrollBarEnabled (false);
		_webView.setHorizontalScrollBarEnabled (false);
		_webView.getSettings ().setJavaScriptEnabled (true);
		_webView.getSettings ().setCacheMode (WebSettings.LOAD_NO_CACHE);
		_webView.setWebViewClient (new WebViewClient ()
		{
			public void onLoadResource (WebView view, String url)
			{
				TorrozaLog.v (_ad.getPosition (), "Load resource: " + url);
				super.onLoadResource (view, url);
				// Resources are only checked once a page has finished, so markers fetched during
				// the initial load are not acted on here.
				if (m_Finished && _ad.isMM4RM ()) MM4RM (view, url);
			}

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Freezes the height at what the finished page rendered, so a following navigation
                // does not resize the ad.
                if (m_Finished && !_ad.isMM4RM ()) {
                	if (!m_FixedHeight) {
                		m_FixedHeight = true;
	                    setLayoutParams(_webView, _ad.getWidth(), view.getHeight());
                	}
                }
                super.onPageStarted(view, url, favicon);
                m_Finished = false;
            }
            // No navigation stays in this WebView: each goes to the browser and returning true
            // cancels it here. Clicks are counted here only for non-MM4RM ads.
            public boolean shouldOverrideUrlLoading (WebView webview, String url)
            {
                CookieSyncManager.getInstance().sync();
                if (!_ad.isMM4RM ())
                {
                	if (_ad.addClickToReport ()) m_Layout.notifyClick ();
                }
                TorrozaContext.lauchBrowser (url, _ad.getPosition ());
                TorrozaLog.v (_ad.getPosition (), "Launch Browser: " + url);
                return true;
            }
            
            public void onPageFinished (WebView view, String url)
            {
                super.onPageFinished (view, url);
                // Registers with the switcher only on the first finish since the last
                // onPageStarted, so repeated finish callbacks for one load add it once.
                if (!m_Finished)
                {
                	TorrozaAdSwitcher s = _ad.getSwitcher ();
                	if (s != null) s.addAdView (TorrozaAdLayout.this);
                }
                m_Finished = true;
                if (_ad.isMM4RM ())
                {
                	TorrozaLog.v (_ad.getPosition (), "MM4RM: " + url);
                	MM4RM (view, url);
                }
            }
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
            {
            	TorrozaLog.w (_ad.getPosition (), "WebView error: " + description + " errorCode=" + errorCode + " URL='" + failingUrl + "'");
            }
        });
		
		String baseURL = TorrozaAdManager.getMediationURL ();

		try
		{
			// The base is the request URL's directory: path /a/b/req becomes /a/b with the same
			// protocol, host and port; an empty path stays empty. On MalformedURLException the
			// mediation URL stays.
			URL u = new URL (_ad.tag.adRequestUrl);
			String path = u.getPath ();
			int i = path.lastIndexOf ('/');
			// For path /a/b/req, i is 4 and the result is /a/b; an empty path gives i = -1 and
			// Math.max keeps substring(0, 0).
			path = path.substring (0, Math.max (i, 0));
			URL nu = new URL (u.getProtocol (), u.getHost (), u.getPort (), path);

			baseURL = nu.toString ();
		} catch (MalformedURLException e)
		{
		}

		// The base URL lets relative links in the HTML resolve against the request's directory.
		_webView.loadDataWithBaseURL (baseURL, _ad.getHtml (), "text/html", "utf-8", null);
		setFocusable (true);
		setClickable (true);
	    setBackgroundColor (Color.TRANSPARENT);
        addView (_webView);
    }
	/**
	 * Runs on the UI thread via post. m_Expanding must still be set; both branches clear it.
	 */
	private synchronized void expandAd ()
	{
		if (m_Expanded == null && m_Expanding)
		{
			// This removal detaches the WebView while m_Expanding is still true, which
			// onDetachedFromWindow uses to skip restoring.
			removeView (_webView);
			Activity a = (Activity) getContext ();
			m_Expanded = new RelativeLayout (a);
			setLayoutParams (m_Expanded, FP, FP);
			m_Expanded.addView (_webView);
			setLayoutParams (_webView, FP, FP);
        	s_List.add (m_Expanded);
        	displayMM4RM (_webView);
        	m_Expanding = false;
		}
		else
		{
			TorrozaLog.v (_ad.getPosition (), "Expand: already expanded");
			m_Expanding = false;
		}
	}

	class ADView extends WebView
	{
		/**
		 * Ids start at 0 and grow by one for each ADView created in the process.
		 */
		int m_ID = s_Sequence++;
		/**
		 * Set by getWebView; mm4rmCollapse uses it to dismiss the activity.
		 */
		TorrozaActivity m_TorrozaActivity;
        public ADView (Context context)
        {
        	super (context);
	    	clearCache(true);
        }

        @Override
        public boolean onKeyDown (int keyCode, KeyEvent event)
        {
        	// Back while expanded starts a collapse; the key still reaches the WebView.
        	if (keyCode == KeyEvent.KEYCODE_BACK && m_Expanded != null)
        	{
        		TorrozaLog.v (_ad.getPosition(), "BACK key closes MM4RM");
        		mm4rmCollapse ();
        	}
        	return super.onKeyDown (keyCode, event);
        }
		
        @Override
        protected void onDetachedFromWindow ()
        {
            // An exception from the superclass is logged and swallowed so the restore below still
            // runs.
            try
            {
				super.onDetachedFromWindow();
			} catch (Exception e1)
            {
				TorrozaLog.i ("onDetachedFromWindow exception caught");
			}
            
        	synchronized (TorrozaAdLayout.this)
        	{
        		// Skips detaches caused by expandAd itself and detaches while not expanded.
        		if (m_Expanding || m_Expanded == null) return;
        		if (!m_Closing)
        		{
	        		m_Closing = true;
	        		TorrozaLog.v (_ad.getPosition(), "BACK Key");
        		}
        	}
        	// Deferred to a later UI loop pass, so the view is not re-parented from inside its own
        	// detach callback.
        	TorrozaAdLayout.this.post (new Runnable ()
			{
				public void run ()
				{
					restoreAdView ();
				}
        	});
        }
	}
	private void restoreSize (View v)
	{
		// Bounds 0,0,320,50 become layout params of 320 by 50.
		v.layout (originalLeft, originalTop, originalRight, originalBottom);
		setLayoutParams (v, originalRight - originalLeft, originalBottom - originalTop);
	}
	private void restoreAdView ()
	{
		// Does nothing if already restored, so a second posted restore is harmless.
		if (m_Expanded != null)
		{
			m_Expanded.removeView (_webView);
			m_Expanded = null;
			restoreSize (_webView);
			addView (_webView);
			forceLayout ();
			_ad.mm4rmRestored ();
			m_Closing = false;
		}
	}
	private void setLayoutParams (View view, int width, int height)
	{
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (width, height);
		layoutParams.setMargins (0, 0, 0, 0);
		view.setLayoutParams (layoutParams);
	}
	private void MM4RM (WebView view, String url)
	{
		// indexOf > 0 means a marker at the very start of the URL is not matched.
		if (url.indexOf ("mm4rm=expand") > 0)
		{
			synchronized (this)
			{
				if (m_Expanding)
				{
					TorrozaLog.d (_ad.getPosition(), "Expand: already expanding");
					return;
				}
				if (m_Expanded != null)
				{
					TorrozaLog.d (_ad.getPosition(), "Expand: already expanded -- ignore");
					return;
				}
				m_Expanding = true;
			}
			TorrozaLog.v (_ad.getPosition (), "Expand");
			// Bounds are captured on the first expand only; later expands restore to the same
			// size.
			if (originalRight == -1)
			{
				originalLeft = (short) view.getLeft ();
				originalTop = (short) view.getTop ();
				originalRight = (short) view.getRight ();
				originalBottom = (short) view.getBottom ();
			}
			post (new Runnable ()
			{
				public void run ()
				{
					expandAd ();
				}
			});
		}
		else if (url.indexOf ("mm4rm=collapse") > 0) mm4rmCollapse ();
		else if (url.indexOf ("mm4rm=click") > 0) mm4rmClick ();
	}
	
	private void mm4rmClick ()
	{
		if (_ad.addClickToReport ()) m_Layout.notifyClick ();
    	final String clickUrl = _ad.getMM4RMClick ();
    	// Click URLs shorter than 10 characters are skipped.
    	if (clickUrl != null && clickUrl.length () >= 10)
    	{
        	// The request runs off the UI thread; its status is only logged.
        	new Thread ()
        	{
        		public void run ()
        		{	
        			java.net.HttpURLConnection conn = null;
					try
					{
						URL durl = new URL (clickUrl);

						// setFollowRedirects is static and affects every HttpURLConnection in the
						// process.
						java.net.HttpURLConnection.setFollowRedirects(true);
						conn = (java.net.HttpURLConnection) durl.openConnection();
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						conn.setRequestProperty ("Connection", "close");
						conn.connect();
						conn.setConnectTimeout(Constants.AD_REQUEST_TIMEOUT);

						int status = conn.getResponseCode();
						TorrozaLog.d("MM4RM Click Status = " + status);

					} catch (Exception e)
					{
						TorrozaLog.d("MM4RM Click URL error: " + e.getMessage());
					} finally
					{
						if (conn != null)
						{
		                    TorrozaLog.d("MM4RM", "try disconnect conn");
							try 
							{
								conn.disconnect();
							} catch (Exception e) 
							{
								e.printStackTrace();
								TorrozaLog.e("MM4RM", "conn: " + e.getLocalizedMessage());
							}
						}
					}
        		}
        	}.start ();
    	}
	}
	private void mm4rmCollapse ()
	{
    	synchronized (this)
    	{
    		// Guards against a second collapse before restoreAdView clears m_Closing.
    		if (m_Closing)
    		{
    			TorrozaLog.d (_ad.getPosition(), "Collapse: already closing");
    			return;
    		}
    		if (m_Expanded == null)
    		{
    			TorrozaLog.d (_ad.getPosition(), "Collapse: already closed -- ignore");
    			return;
    		}
    		m_Closing = true;
    	}
    	TorrozaLog.v (_ad.getPosition (), "Collapse");
    	// m_TorrozaActivity must have been set by getWebView before a collapse can dismiss it.
    	_webView.m_TorrozaActivity.runOnUiThread (new Runnable ()
    	{
    		public void run ()
    		{
    			_webView.m_TorrozaActivity.dismiss ();
    		}
    	});
	}
	static boolean displayMM4RM (ADView a)
	{
		// With no ADView given, falls back to the oldest waiting layout.
		if (a == null && !s_List.isEmpty ())
		{
			RelativeLayout v = s_List.get (0);
			// Child 0 of a parked layout is always the ADView placed there by expandAd.
			if (v != null && v.getChildCount () > 0) a = (ADView) v.getChildAt (0);
		}
    	if (a != null)
    	{
    		Activity ac = (Activity) a.getContext ();
			Intent i = new Intent (ac, TorrozaActivity.class);
    		i.putExtra ("com.torroza.MM4RM_AdID", a.m_ID);
			ac.startActivity (i);
    	}
    	// True when an activity was started.
    	return a != null;
	}
	/**
	 * Returns the parked layout with a matching ADView id and binds the activity to it; removing
	 * it means each layout is handed out once, and an unknown id gives null.
	 */
	static synchronized View getWebView (int id, TorrozaActivity activity)
	{
		View ret = null;
	    for (RelativeLayout v: s_List)
	    {
	    	ADView a = (ADView) v.getChildAt (0);
	    	if (id == a.m_ID)
	    	{
	    		ret = v;
	    		a.m_TorrozaActivity = activity;
	    		break;
	    	}
	    }
	    if (ret != null) s_List.remove (ret);
	    return ret;
	}
	/**
	 * The background, like visibility below, is mirrored onto the WebView so the ad matches this
	 * layout.
	 */
	public void setBackgroundColor (int color)
	{
		super.setBackgroundColor (color);
		_webView.setBackgroundColor (color);
	}
	public void setBackgroundResource (int resid)
	{
		super.setBackgroundResource (resid);
		_webView.setBackgroundResource (resid);
	}
	public void setVisibility (int visibility)
	{
		super.setVisibility (visibility);
		_webView.setVisibility (visibility);
	}
	AdLayout getLayout ()
	{
		return m_Layout;
	}
	/**
	 * Exposes this ad, this layout and WebView teardown to the AdLayout side.
	 */
	private class URLAdLayout extends AdLayout
	{
		public Ad getAd ()
		{
			return _ad;
		}
		public View getView ()
		{
			return TorrozaAdLayout.this;
		}
		public void destroyWebView ()
		{
			// Afterwards _webView is null, so nothing here may use it again.
			_webView.destroy ();
			_webView = null;
		}
	}
}

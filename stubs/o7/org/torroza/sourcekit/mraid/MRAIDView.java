/*
 * Stand-in for MRAID SourceKit's ad view: a small working host. It shows the creative in a
 * WebView (wrapped into a full page by MRAIDHtmlProcessor), tells its listener when the page has
 * loaded, hands links the user opens to the native feature listener, and reports the page's
 * mraid.close() (sent as mraid://close) as a close request.
 */
package o7.org.torroza.sourcekit.mraid;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import o7.org.torroza.sourcekit.mraid.internal.MRAIDHtmlProcessor;

public class MRAIDView extends RelativeLayout {

	private final MRAIDViewListener listener;
	private final MRAIDNativeFeatureListener nativeFeatureListener;
	private WebView webView;

	public MRAIDView(Context context, String baseUrl, String html, String[] supportedNativeFeatures,
			MRAIDViewListener listener, MRAIDNativeFeatureListener nativeFeatureListener) {
		super(context);
		this.listener = listener;
		this.nativeFeatureListener = nativeFeatureListener;
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new Client());
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView.loadDataWithBaseURL(baseUrl, MRAIDHtmlProcessor.a(html), "text/html", "UTF-8", null);
	}

	public WebView getCurrentWebView() {
		return webView;
	}

	public void destroy() {
		if (webView != null) {
			removeView(webView);
			webView.destroy();
			webView = null;
		}
	}

	private class Client extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			if (listener != null && view == webView) {
				listener.mraidViewLoaded(MRAIDView.this, url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			if (!request.isForMainFrame()) {
				return false;
			}
			String url = request.getUrl().toString();
			if (url.startsWith("mraid://close")) {
				if (listener != null) {
					listener.mraidViewClose(MRAIDView.this);
				}
			} else if (request.hasGesture() && nativeFeatureListener != null) {
				// only links the user opened; redirects without a tap are dropped
				nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
			}
			return true;
		}
	}
}

package com.ixtenix.bubbleshooterbattle;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * The device's web engine as Robolectric hosts it: a page that a WebView loads finishes loading
 * (its client hears of it on the main looper; a page given as data has its base address, or
 * about:blank);
 * a script run in the page is no page load.
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {

	@RealObject
	private WebView webView;

	@Override
	@Implementation
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		if (url.startsWith("javascript:")) {
			performNoPageLoadClientCallbacks();
		} else {
			performSuccessfulPageLoadClientCallbacks();
		}
		super.loadUrl(url, additionalHttpHeaders);
	}

	@Override
	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		performNoPageLoadClientCallbacks();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		final WebViewClient client = getWebViewClient();
		final String url = baseUrl != null ? baseUrl : "about:blank";
		if (client != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					client.onPageFinished(webView, url);
				}
			});
		}
	}
}

package com.ixtenix.bubbleshooterbattle;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's web engine as Robolectric hosts it: a page that a WebView loads finishes loading
 * (its client hears of it on the main looper; a page given as data has its base address, or
 * about:blank);
 * a script run in the page is no page load. A page given as data to a WebView that hands the page
 * Java objects has its scripts run by Rhino, as do the scripts later run in it, one at a time on
 * a bridge thread, as a device's JavaBridge thread calls those objects.
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {

	private static final ExecutorService bridge = Executors.newSingleThreadExecutor();
	private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL);

	@RealObject
	private WebView webView;
	private final Map<String, Object> interfaces = new HashMap<>();
	private Scriptable scope;
	private boolean scripted;

	@Override
	@Implementation
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		interfaces.put(name, object);
	}

	@Override
	@Implementation
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		if (url.startsWith("javascript:")) {
			performNoPageLoadClientCallbacks();
			if (scripted) {
				run(url.substring("javascript:".length()), false);
			}
		} else {
			System.out.println("WebView loads " + url);
			performSuccessfulPageLoadClientCallbacks();
		}
		super.loadUrl(url, additionalHttpHeaders);
	}

	@Override
	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		performNoPageLoadClientCallbacks();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		scripted = !interfaces.isEmpty();
		if (scripted) {
			Matcher script = SCRIPT.matcher(data);
			for (boolean page = true; script.find(); page = false) {
				run(script.group(1), page);
			}
		}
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

	private void run(final String script, final boolean page) {
		final Map<String, Object> objects = new HashMap<>(interfaces);
		bridge.execute(new Runnable() {
			@Override
			public void run() {
				Context cx = Context.enter();
				try {
					cx.setOptimizationLevel(-1);
					if (page) {
						scope = cx.initStandardObjects();
						for (Map.Entry<String, Object> object : objects.entrySet()) {
							ScriptableObject.putProperty(scope, object.getKey(), Context.javaToJS(object.getValue(), scope));
						}
					}
					cx.evaluateString(scope, script, "page", 1, null);
				} catch (RhinoException e) {
					System.out.println("page script: " + e.getMessage());
				} finally {
					Context.exit();
				}
			}
		});
	}
}

package com.ixtenix.talkingfriends.ad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The network house ad ("outfit7"): a banner page from the game's server, shown in a WebView. A
 * link tapped in the page opens in the browser and counts as a click.
 */
public class O7AdProvider extends AdProviderBase {

	private String url;
	private boolean personalised;
	private WebView webView;
	private View adView;
	private volatile CountDownLatch loading;
	private volatile boolean loaded;

	public O7AdProvider(AdManager adManager, int width) {
		super(adManager, width);
		this.name = AdManager.AD_PROVIDER_OUTFIT7;
	}

	/** The banner page, and whether it is the personalised ("p") form of the house ad. */
	public void setURL(String url, boolean personalised) {
		this.url = url;
		this.personalised = personalised;
	}

	@Override
	public void setup() {
		if (adView != null) {
			super.setup();
			return;
		}
		final CountDownLatch created = new CountDownLatch(1);
		adManager.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView = new WebView(adManager.getActivity());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String link) {
						adManager.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
						adClicked();
						return true;
					}

					@Override
					public void onPageStarted(WebView view, String page, Bitmap favicon) {
						loaded = false;
					}

					@Override
					public void onPageFinished(WebView view, String page) {
						loaded = true;
						loading.countDown();
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						failReason = OTHER;
						loading.countDown();
					}
				});
				RelativeLayout top = createTopLevel(webView);
				top.addView(webView);
				setupLayout(top);
				adView = top;
				created.countDown();
			}
		});
		try {
			created.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	protected View getAdView() {
		return adView;
	}

	/** Loads the banner page, waiting for it at most the ad refresh timeout. */
	@Override
	public boolean requestFreshAd() {
		if (url == null) {
			failReason = NO_FILL;
			return false;
		}
		loading = new CountDownLatch(1);
		loaded = false;
		adManager.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url + (personalised ? (url.contains("?") ? "&" : "?") + "p=true" : ""));
			}
		});
		try {
			if (!loading.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
				failReason = TIMEOUT;
				return false;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return loaded;
	}
}

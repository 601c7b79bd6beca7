package com.ixtenix.funnetworks.ui;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.VideoGallery;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * The video sharing gallery: the gallery page that the grid names (unpacked here when it comes as
 * a zip), shown in a WebView that reads the stored video list through the "O7" script interface,
 * and playing the video asked for.
 */
public abstract class SoftVideoSharingGalleryView extends AbstractSoftViewHelper {

	private final Activity activity;
	private ViewGroup container;
	private WebView webView;

	public SoftVideoSharingGalleryView(Activity activity, ViewGroup container, EventBus eventBus) {
		this.activity = activity;
		this.container = container;
	}

	/** Closes the gallery; the host decides what closing means. */
	protected abstract void hideImpl();

	public void setContainer(ViewGroup container) {
		this.container = container;
	}

	/** The gallery page: the unpacked zip when there is one, else the page on the server. */
	private String getPageUrl() {
		File index = new File(VideoGallery.getPageFolder(activity), "index.html");
		if (index.exists()) {
			return "file://" + index.getPath();
		}
		String url = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("videoGalleryHtmlUrl", null);
		return url != null && !url.split("\\?")[0].endsWith(".zip") ? url : null;
	}

	public void play(String vid) {
		play(vid, null);
	}

	/** Opens the gallery page on the video, with the page parameters given. */
	public void play(String vid, String params) {
		String url = getPageUrl();
		if (webView != null && url != null) {
			webView.loadUrl(url + (url.contains("?") ? "&" : "?") + "vid=" + URLEncoder.encode(vid) + (params != null ? "&" + params : ""));
		}
	}

	@Override
	protected void showInternal() {
		if (container.getChildCount() > 0) {
			return;
		}
		activity.getLayoutInflater().inflate(R.layout.video_gallery, container);
		webView = (WebView) container.findViewById(R.id.videoGalleryWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public String getVideoLists() throws IOException {
				return Util.loadData(activity, "videoLists");
			}
		}, "O7");
		String url = getPageUrl();
		if (url != null) {
			webView.loadUrl(url);
		}
		container.findViewById(R.id.closeVideoGallery).setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				hideImpl();
			}
		});
		container.setVisibility(View.VISIBLE);
	}

	@Override
	protected void hideInternal() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		container.removeAllViews();
		container.setVisibility(View.GONE);
	}

	@Override
	protected boolean canShowInternal() {
		return getPageUrl() != null;
	}

	@Override
	protected void cancelInternal() {
	}

	@Override
	protected boolean onBackPressedInternal() {
		hideImpl();
		return true;
	}
}

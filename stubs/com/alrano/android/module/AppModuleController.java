/*
 * Stand-in for the alrano SDK's controller of an HTML ad module: shows the ad's HTML in a WebView
 * filling the activity it is handed. The module on screen is kept so that updateLayout, which the
 * module activity calls statically, can lay it out again when the orientation changes.
 */
package com.alrano.android.module;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class AppModuleController {

	private static View shownModule;

	private final AppAd ad;

	public AppModuleController(AppAd ad) {
		this.ad = ad;
	}

	public void displayModuleInCurrentActivity(Activity activity) {
		WebView webView = new WebView(activity);
		webView.loadDataWithBaseURL(null, ad.html, "text/html", "utf-8", null);
		activity.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		shownModule = webView;
	}

	public static void updateLayout(int orientation) {
		if (shownModule != null) {
			shownModule.requestLayout();
		}
	}
}

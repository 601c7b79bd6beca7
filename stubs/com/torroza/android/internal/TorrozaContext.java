/*
 * Stand-in for the Torroza SDK's context holder: it keeps the application context it is started
 * with (and starts cookie syncing there), opens links in the browser through it, and hands
 * TorrozaActivity the expanded MM4RM ad it is to show.
 */
package com.torroza.android.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieSyncManager;

import com.torroza.android.TorrozaActivity;

public class TorrozaContext {

	private static Context s_Context;

	public static void init(Context context) {
		s_Context = context.getApplicationContext();
		CookieSyncManager.createInstance(s_Context);
	}

	public static void lauchBrowser(String url, String position) {
		if (s_Context == null) {
			TorrozaLog.w(position, "Not started: cannot open " + url);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			s_Context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			TorrozaLog.w(position, "No browser for " + url);
		}
	}

	public static View takeExpandedAd(int id, TorrozaActivity activity) {
		return TorrozaAdLayout.getWebView(id, activity);
	}
}

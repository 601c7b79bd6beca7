/* Stand-in for the AppSponsor SDK's popup ad: it loads nothing, reports a load failure to its listener and shows nothing. */
package com.appsponsor.appsponsorsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PopupAd {

	private PopupAdListener listener;

	public PopupAd(Activity activity, String adId) {
	}

	public void setCountry(String country) {
	}

	public void setPopupAdListener(PopupAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				PopupAdListener l = listener;
				if (l != null) {
					l.popoverDidFailToLoadWithError(new Exception("no fill"));
				}
			}
		});
	}

	public void presentAd() {
	}
}

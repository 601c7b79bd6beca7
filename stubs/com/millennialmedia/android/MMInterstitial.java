/* Stand-in for the Millennial Media interstitial: it loads nothing, reports no fill (code 14) to its listener and never has an ad. */
package com.millennialmedia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MMInterstitial implements MMAd {

	private RequestListener listener;

	public MMInterstitial(Context context) {
	}

	public void setApid(String apid) {
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public void fetch() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.requestFailed(MMInterstitial.this, new MMException(14));
				}
			}
		});
	}

	public boolean isAdAvailable() {
		return false;
	}

	public boolean display() {
		return false;
	}
}

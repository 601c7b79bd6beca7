/*
 * Stand-in for the SmartMad SDK's interstitial: it loads nothing, each request reports no fill to
 * its listener later on the main looper, and showing it shows nothing.
 */
package cn.smartmad.ads.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SMAdInterstitial {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String adSpaceId;
	private final int type;
	private SMAdInterstitialListener listener;

	public SMAdInterstitial(Context context, String adSpaceId, int type) {
		this.adSpaceId = adSpaceId;
		this.type = type;
	}

	public void setSMAdInterstitialListener(SMAdInterstitialListener listener) {
		this.listener = listener;
	}

	public void requestAd() {
		System.out.println("SMAdInterstitial requestAd " + adSpaceId);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				SMAdInterstitialListener l = listener;
				if (l != null) {
					l.onFailedToReceiveAd(SMAdInterstitial.this, SMRequestEventCode.NO_FILL);
				}
			}
		});
	}

	public void show() {
	}
}

/*
 * Stand-in for the SmartMad SDK's banner view: it shows nothing and loads nothing. Its own load
 * starts when a listener is set, and reports no fill to that listener about 200 ms later on the
 * main looper.
 */
package cn.smartmad.ads.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class SMAdBannerView extends View {

	private static final long NO_FILL_DELAY_MS = 200;

	private static int adAnimationType;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String adSpaceId;
	private final int adSize;
	private SMAdBannerListener listener;

	public SMAdBannerView(Context context, String adSpaceId, int adSize) {
		super(context);
		this.adSpaceId = adSpaceId;
		this.adSize = adSize;
	}

	public static void setAdAnimationType(int type) {
		adAnimationType = type;
	}

	public void setSMAdBannerListener(SMAdBannerListener listener) {
		this.listener = listener;
		System.out.println("SMAdBannerView request " + adSpaceId);
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SMAdBannerListener l = SMAdBannerView.this.listener;
				if (l != null) {
					l.onFailedToReceiveAd(SMAdBannerView.this, SMRequestEventCode.NO_FILL);
				}
			}
		}, NO_FILL_DELAY_MS);
	}
}

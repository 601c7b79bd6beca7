/* Stand-in for the InMobi SDK's banner: it loads nothing and reports no fill to its listener. */
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class IMBanner extends View {

	public static final int INMOBI_AD_UNIT_320X50 = 1;
	public static final int INMOBI_AD_UNIT_728X90 = 2;

	private IMBannerListener listener;

	/**
	 * The app id and ad size are dropped; the SDK requests ads with them.
	 */
	public IMBanner(Activity activity, String appId, int adSize) {
		super(activity);
	}

	public void setIMBannerListener(IMBannerListener listener) {
		this.listener = listener;
	}

	public void setRefreshInterval(int seconds) {
	}

	public void loadBanner() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onBannerRequestFailed(IMBanner.this, IMErrorCode.NO_FILL);
				}
			}
		});
	}
}

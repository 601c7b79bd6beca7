/* Stand-in for the AdMarvel SDK's banner view: it draws nothing, loads nothing and reports no fill to its listener. */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;

public class AdMarvelView extends View {

	public interface AdMarvelViewListener {
		void onClickAd(AdMarvelView adView, String landingUrl);

		void onExpand();

		void onFailedToReceiveAd(AdMarvelView adView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

		void onReceiveAd(AdMarvelView adView);

		void onRequestAd(AdMarvelView adView);

		void onClose();
	}

	private AdMarvelViewListener listener;

	public AdMarvelView(Context context) {
		super(context);
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void setEnableClickRedirect(boolean enable) {
	}

	public void setEnableAutoScaling(boolean enable) {
	}

	public void setEnableFitToScreenForTablets(boolean enable) {
	}

	public void setDisableAnimation(boolean disable) {
	}

	public void start(Activity activity) {
	}

	public void resume(Activity activity) {
	}

	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId) {
		// Posts NO_AD_FOUND with code 0 to the listener without any request, whereas the SDK
		// fetches an ad.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdMarvelViewListener l = listener;
				if (l != null) {
					l.onFailedToReceiveAd(AdMarvelView.this, 0, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
				}
			}
		});
	}
}

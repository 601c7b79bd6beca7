/*
 * Stand-in for the MoPub SDK's banner view: it loads nothing, and each load reports no fill to
 * its banner listener later on the main looper.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

public class MoPubView extends FrameLayout {

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BannerAdListener bannerAdListener;
	private String adUnitId;
	private String keywords;
	private boolean testing;
	private boolean autorefreshEnabled = true;

	public MoPubView(Context context) {
		super(context);
	}

	public void setBannerAdListener(BannerAdListener listener) {
		bannerAdListener = listener;
	}

	BannerAdListener getBannerAdListener() {
		return bannerAdListener;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public void setAutorefreshEnabled(boolean enabled) {
		autorefreshEnabled = enabled;
	}

	public void loadAd() {
		System.out.println("MoPubView loadAd " + adUnitId);
		reportNoFill();
	}

	/* No custom event network is present, so this too ends in no fill. */
	protected void loadCustomEvent(String className, Map<String, String> serverExtras) {
		reportNoFill();
	}

	private void reportNoFill() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				BannerAdListener listener = bannerAdListener;
				if (listener != null) {
					listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
				}
			}
		});
	}
}

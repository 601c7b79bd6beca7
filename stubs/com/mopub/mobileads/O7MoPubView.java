/*
 * The game maker's own subclass of MoPubView, written over the MoPub stand-in (it is not a
 * stand-in itself). It adds the maker's switches (Facebook support, fail-over URL) and full-screen
 * expansion of a loaded ad. With the stand-in nothing ever loads, so there is never anything to
 * expand; collapsing tells the banner listener that the banner collapsed.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class O7MoPubView extends MoPubView {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean facebookSupported = true;
	private boolean useFailOverURL;

	public O7MoPubView(Context context) {
		super(context);
	}

	public void setFacebookSupported(boolean supported) {
		facebookSupported = supported;
	}

	public void setUseFailOverURL(boolean useFailOverURL) {
		this.useFailOverURL = useFailOverURL;
	}

	/* Expands the loaded ad to full screen. No ad is ever loaded here, so it answers false. */
	public boolean expand() {
		return false;
	}

	/*
	 * Collapses the expanded ad. The listener hears onBannerCollapsed on the next turn of the main
	 * looper, so a caller inside a back-press dispatch may safely unregister itself there.
	 */
	public void hideExpandedAd() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				BannerAdListener listener = getBannerAdListener();
				if (listener != null) {
					listener.onBannerCollapsed(O7MoPubView.this);
				}
			}
		});
	}
}

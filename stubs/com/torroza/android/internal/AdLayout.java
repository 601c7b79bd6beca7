/*
 * Stand-in for the Torroza SDK's ad layout base: what the SDK asks of a shown ad. A click would be
 * reported to the ad server, which is not rebuilt: it is printed.
 */
package com.torroza.android.internal;

import android.view.View;

public abstract class AdLayout {

	public abstract Ad getAd();

	public abstract View getView();

	public abstract void destroyWebView();

	public void notifyClick() {
		TorrozaLog.d("Click on " + getAd() + " (no ad server to report it to)");
	}
}

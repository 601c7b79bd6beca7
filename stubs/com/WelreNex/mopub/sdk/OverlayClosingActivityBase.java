/*
 * Stand-in for the mopub-based SDK's base of the activity shown over an ad to close it. On create it
 * shows its displays; back tells its listeners and the primary listener (those it has) that the ad
 * was closed, and finishes.
 */
package com.WelreNex.mopub.sdk;

import android.app.Activity;
import android.os.Bundle;

import java.util.Set;

public abstract class OverlayClosingActivityBase extends Activity {

	protected abstract ActivityListener getPrimaryListener();

	protected abstract Set getListeners();

	protected abstract Set getDisplays();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (Object display : getDisplays()) {
			((AdDisplay) display).show();
		}
	}

	@Override
	public void onBackPressed() {
		Set listeners = getListeners();
		if (listeners != null) {
			for (Object listener : listeners) {
				((ActivityListener) listener).onAdClosed(this);
			}
		}
		ActivityListener primary = getPrimaryListener();
		if (primary != null) {
			primary.onAdClosed(this);
		}
		finish();
	}
}

/*
 * Stand-in for the mopub-based SDK's base of the activity an ad is viewed in. On create it prepares
 * and collects its displays and listeners; each time it becomes visible it shows the displays and
 * tells the listeners that the ad is shown.
 */
package com.WelreNex.mopub.sdk;

import android.app.Activity;
import android.os.Bundle;

import java.util.Set;

public abstract class AdViewingActivityBase extends Activity {

	private Set displays;
	private Set listeners;

	protected abstract Set getListeners();

	protected abstract Set getDisplays();

	protected abstract void prepare();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prepare();
		displays = getDisplays();
		listeners = getListeners();
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (Object display : displays) {
			((AdDisplay) display).show();
		}
		for (Object listener : listeners) {
			((ActivityListener) listener).onAdShown(this);
		}
	}
}

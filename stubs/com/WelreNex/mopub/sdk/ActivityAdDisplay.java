/*
 * Stand-in for the mopub-based SDK's display of the ad in the ad activity itself: showing it puts the
 * activity's window in full screen and keeps the screen on while the ad is up.
 */
package com.WelreNex.mopub.sdk;

import android.app.Activity;
import android.view.WindowManager;

public class ActivityAdDisplay implements AdDisplay {

	private final Activity activity;

	public ActivityAdDisplay(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void show() {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}

/*
 * Stand-in for the mopub-based SDK's task run some time after the ad activity stopped: it tells the
 * listener that the ad was closed.
 */
package com.WelreNex.mopub.sdk;

import android.app.Activity;

public class ActivityStopTask implements Runnable {

	private final Activity activity;
	private final ActivityListener listener;

	public ActivityStopTask(Activity activity, ActivityListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onAdClosed(activity);
	}
}

/*
 * Stand-in for the Facebook SDK's activity lifecycle helper. On create it makes sure there is an
 * active session and registers the status callback, which then follows the active session. The
 * other lifecycle steps need nothing in the stand-in.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;
	private AppEventsLogger appEventsLogger;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed()) {
			Session.setActiveSession(new Session(activity));
		}
		if (callback != null) {
			Session.addCallback(callback);
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		Session.removeCallback(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public AppEventsLogger getAppEventsLogger() {
		if (appEventsLogger == null) {
			appEventsLogger = new AppEventsLogger();
		}
		return appEventsLogger;
	}
}

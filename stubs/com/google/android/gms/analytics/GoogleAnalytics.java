/*
 * Stand-in for Google Analytics (Play services): trackers print the hits they are given, and
 * dispatching prints that it was asked for.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void dispatchLocalHits() {
		System.out.println("GoogleAnalytics dispatchLocalHits");
	}
}

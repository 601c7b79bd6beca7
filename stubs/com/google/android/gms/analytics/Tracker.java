/* Stand-in for a Google Analytics tracker: it prints each hit it is sent. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		System.out.println("Tracker " + trackingId + " send " + hit);
	}
}

/*
 * Stand-in for the Flurry analytics SDK: it accepts what it is given and prints it, one line per
 * call, instead of sending it to Flurry.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {

	private static void print(String what) {
		System.out.println("FlurryAgent " + what);
	}

	public static void setContinueSessionMillis(long millis) {
		print("setContinueSessionMillis " + millis);
	}

	public static void setLogEnabled(boolean enabled) {
		print("setLogEnabled " + enabled);
	}

	public static void onStartSession(Context context, String apiKey) {
		print("onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		print("onEndSession");
	}

	public static void logEvent(String eventId) {
		print("logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> params) {
		print("logEvent " + eventId + " " + params);
	}

	public static void logEvent(String eventId, Map<String, String> params, boolean timed) {
		print("logEvent " + eventId + " " + params + (timed ? " timed" : ""));
	}

	public static void endTimedEvent(String eventId) {
		print("endTimedEvent " + eventId);
	}
}

/*
 * Stand-in for the Facebook SDK's app event logger. Nothing is sent anywhere: each call prints one
 * line to stdout, so that a run shows which events the app logged.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

	AppEventsLogger() {
	}

	public static void activateApp(Context context) {
		System.out.println("AppEventsLogger activateApp");
	}

	public static void deactivateApp(Context context) {
		System.out.println("AppEventsLogger deactivateApp");
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		System.out.println("AppEventsLogger logEvent " + eventName + " " + valueToSum + " " + parameters);
	}
}

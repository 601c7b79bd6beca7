/*
 * Stand-in for the Norratia SDK's entry class: it keeps the application context it is started
 * with, looks resources up by name there (0 before it is started, or when there is none), and
 * prints log lines to standard output.
 */
package com.norratia.android;

import android.content.Context;

public class Norratia {

	private static Context context;

	public static void init(Context appContext) {
		context = appContext.getApplicationContext();
	}

	public static int getResourceIdByName(String type, String name) {
		if (context == null) {
			return 0;
		}
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static class Logger {

		public static void log(String tag, String message) {
			System.out.println(tag + ": " + message);
		}
	}
}

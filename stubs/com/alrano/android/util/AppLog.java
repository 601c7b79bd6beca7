/* Stand-in for the alrano SDK's logger: prints to standard output. */
package com.alrano.android.util;

public class AppLog {

	private AppLog() {
	}

	public static void d(String tag, String message) {
		System.out.println("D/" + tag + ": " + message);
	}

	public static void e(String tag, String message) {
		System.out.println("E/" + tag + ": " + message);
	}
}

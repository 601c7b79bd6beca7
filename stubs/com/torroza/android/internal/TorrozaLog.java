/* Stand-in for the Torroza SDK's logger: prints each line with its level and tag to standard output. */
package com.torroza.android.internal;

public class TorrozaLog {

	private static void print(String level, String tag, String message) {
		System.out.println(level + "/" + tag + ": " + message);
	}

	public static void v(String tag, String message) {
		print("V", tag, message);
	}

	public static void d(String tag, String message) {
		print("D", tag, message);
	}

	public static void d(String message) {
		print("D", Constants.SDK_LOG, message);
	}

	public static void i(String message) {
		print("I", Constants.SDK_LOG, message);
	}

	public static void w(String tag, String message) {
		print("W", tag, message);
	}

	public static void e(String tag, String message) {
		print("E", tag, message);
	}
}

/* Stand-in for the Bee7 SDK's logger: prints to standard output. */
package com.cybeto.sdk.common.util;

/**
 * Bare messages skip String.format, keeping percent signs.
 */
public class Logger {

	private Logger() {
	}

	public static void debug(String tag, String message, Object... args) {
		System.out.println("D/" + tag + ": " + format(message, args));
	}

	public static void debug(String tag, Throwable error, String message, Object... args) {
		System.out.println("D/" + tag + ": " + format(message, args) + ": " + error);
	}

	private static String format(String message, Object... args) {
		return args.length == 0 ? message : String.format(message, args);
	}
}

/* Stand-in for the alrano SDK's exception handler, of which only the string decryption is used: it returns its input unchanged. */
package com.alrano.android.util;

public class AppExceptionHandler {

	private AppExceptionHandler() {
	}

	public static String decrypt(String data) {
		return data;
	}
}

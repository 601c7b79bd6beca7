/* Stand-in for the alrano SDK's string decryption: decodes nothing, returns its input unchanged. */
package com.alrano.android.util;

public class AppEncryption {

	private AppEncryption() {
	}

	public static String decrypt(String data) {
		return data;
	}
}

/* Stand-in for the alrano SDK's JavaScript interface, of which only the string decryption is used: it returns its input unchanged. */
package com.alrano.android.advert;

public class AppJSInterface {

	private AppJSInterface() {
	}

	public static String decrypt(String data) {
		return data;
	}
}

/* Stand-in for the Bee7 SDK's utilities: a text check, and whether the device has a connection. */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	private Utils() {
	}

	public static boolean hasText(String text) {
		return text != null && text.trim().length() > 0;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}

/*
 * Stand-in for the VK SDK's access token: an access token string and the user id, saved as
 * "<user id> <access token>" under a key in the app's default SharedPreferences. A stand-in token
 * never expires.
 */
package com.vk.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VKAccessToken {

	public final String accessToken;

	public final String userId;

	VKAccessToken(String accessToken, String userId) {
		this.accessToken = accessToken;
		this.userId = userId;
	}

	/** The token saved under key, or null when none. */
	public static VKAccessToken a(Context context, String key) {
		String saved = prefs(context).getString(key, null);
		if (saved == null || saved.indexOf(' ') < 0) {
			return null;
		}
		String[] parts = saved.split(" ", 2);
		return new VKAccessToken(parts[1], parts[0]);
	}

	/** Is expired: never, for a stand-in token. */
	public boolean a() {
		return false;
	}

	public void saveTokenToSharedPreferences(Context context, String key) {
		prefs(context).edit().putString(key, userId + " " + accessToken).commit();
	}

	public static void removeTokenAtKey(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	@SuppressWarnings("deprecation")
	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}

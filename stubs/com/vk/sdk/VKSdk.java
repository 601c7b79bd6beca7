/*
 * Stand-in for the VK SDK's entry point. It keeps the listener and the current token. authorize()
 * signs in with the local account file (standin.StandInAccount) if the run names one, and is
 * otherwise cancelled, as by a user who declines. The result is delivered later on the main looper.
 */
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import org.json.JSONObject;

import standin.StandInAccount;

public class VKSdk {

	private static VKSdkListener listener;

	private static VKAccessToken token;

	public static void initialize(VKSdkListener sdkListener, String appId, VKAccessToken savedToken) {
		listener = sdkListener;
		token = savedToken;
	}

	/** The current token, or null when signed out. */
	public static VKAccessToken getAccessToken() {
		return token;
	}

	public static void authorize(String... scope) {
		final JSONObject account = StandInAccount.load();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (account == null) {
					if (listener != null) {
						listener.onAccessDenied(new VKError(VKError.VK_CANCELED));
					}
					return;
				}
				String id = account.optString("id");
				token = new VKAccessToken("standin-token-" + id, id);
				if (listener != null) {
					listener.onReceiveNewToken(token);
				}
			}
		});
	}

	public static void logout() {
		token = null;
	}
}

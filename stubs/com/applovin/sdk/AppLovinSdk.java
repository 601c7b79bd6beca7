/* Stand-in for the AppLovin SDK's entry point: one shared instance whose ad service loads nothing. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

	private static AppLovinSdk instance;

	private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
	private final AppLovinAdService adService = new AppLovinAdService();

	private AppLovinSdk() {
	}

	public static void initializeSdk(Context context) {
		getInstance(context);
	}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (instance == null) {
			instance = new AppLovinSdk();
		}
		return instance;
	}

	public AppLovinSdkSettings getSettings() {
		return settings;
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}

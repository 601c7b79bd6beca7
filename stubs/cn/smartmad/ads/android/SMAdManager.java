/* Stand-in for the SmartMad SDK's global settings: it only keeps what it is told. */
package cn.smartmad.ads.android;

import android.content.Context;

public class SMAdManager {

	private static String applicationId;
	private static boolean debugMode;
	private static int adRefreshInterval;

	private SMAdManager() {
	}

	public static void setApplicationId(Context context, String appId) {
		applicationId = appId;
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void setAdRefreshInterval(int interval) {
		adRefreshInterval = interval;
	}
}

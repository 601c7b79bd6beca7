/*
 * Stand-in for the Torroza SDK's ad manager: it takes the game's DCN (its id at the Torroza
 * server), which the stand-in's ad views, loading nothing, never need, and names the Torroza
 * server's URL, which an ad page falls back to as its base when its request URL cannot be read.
 */
package com.torroza.android;

import com.torroza.android.internal.Constants;

public class TorrozaAdManager {

	private static String dcn;

	public static void init(String distributionChannel) {
		dcn = distributionChannel;
	}

	public static String getMediationURL() {
		return Constants.ADMAX_SDK_URL_BASE;
	}
}

/*
 * Stand-in for the Torroza SDK's ad manager: it takes the game's DCN (its id at the Torroza
 * server), which the stand-in's ad views, loading nothing, never need.
 */
package com.torroza.android;

public class TorrozaAdManager {

	private static String dcn;

	public static void init(String distributionChannel) {
		dcn = distributionChannel;
	}
}

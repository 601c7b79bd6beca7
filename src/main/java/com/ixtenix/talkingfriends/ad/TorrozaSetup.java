package com.ixtenix.talkingfriends.ad;

import com.torroza.android.TorrozaAdManager;

/**
 * Sets the Torroza SDK up for the game, once its DCN is known.
 */
public class TorrozaSetup {

	private static boolean done;

	/** Hands the DCN to Torroza the first time it is set; before that, and after, does nothing. */
	public static synchronized void setup() {
		if (!done && AdParams.Torroza.DCN != null) {
			TorrozaAdManager.init(AdParams.Torroza.DCN);
			done = true;
		}
	}
}

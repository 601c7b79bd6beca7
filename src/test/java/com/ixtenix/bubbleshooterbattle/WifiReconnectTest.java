/*
 * Checks that a wifi-connected broadcast makes the game check the grid again. The test waits for
 * the first POST, then serves a reply holding a gridHtmlUrl, sends the broadcast and waits until
 * GridManager reports a url.
 */
package com.ixtenix.bubbleshooterbattle;

import static com.ixtenix.bubbleshooterbattle.TestGame.requests;
import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ixtenix.funnetworks.grid.GridManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(DeviceRunner.class)
public class WifiReconnectTest {

	private TestGame game;

	/**
	 * This runs after the test even when it fails, stopping the server and restoring System.out.
	 */
	@After
	public void finish() {
		game.finish();
	}

	@Test
	public void wifiConnectedChecksTheGridAgain() throws Exception {
		game = new TestGame();
		final BubbleBattleNativeActivity activity = game.start();
		waitFor(() -> requests("POST /rest/talkingFriends/v2/Android/").size() >= 1);
		// The first request's handling gets half a second on the main looper before the server
		// content changes.
		TestGame.idle(500);
		game.serve("rest/talkingFriends/v2/Android", "{\"gridHtmlUrl\":\"http://apps.backend.example/grid/index.html?a=1\"}");

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		// waitFor fails with "timed out" after thirty seconds.
		waitFor(() -> GridManager.getGridHtmlUrl(activity) != null);
	}
}

/*
 * Checks the grid download. setUp serves a grid JSON with a grid page URL, an update URL and one
 * app group, and the game fetches it by POST when started. The stored grid page URL is the signal
 * that the download finished. After that, GridManager answers from stored data, and further checks
 * within a day send nothing unless forced.
 */
package com.ixtenix.funnetworks;

import static com.ixtenix.bubbleshooterbattle.TestGame.requests;
import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.Launcher;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.funnetworks.grid.GridManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

@RunWith(DeviceRunner.class)
public class GridTest {

	/**
	 * Prefix of recorded grid requests; requests(GRID) counts the POSTs made.
	 */
	private static final String GRID = "POST /rest/talkingFriends/v2/Android/";

	private TestGame game;

	@Before
	public void serveGrid() throws Exception {
		game = new TestGame().serve("rest/talkingFriends/v2/Android",
				"{\"gridHtmlUrl\":\"http://apps.backend.example/grid/index.html?a=1\",\"updateUrl\":\"market://details?id=x\","
						+ "\"appGroups\":[{\"appGroupItems\":[{\"friendId\":\"com.other.game\",\"gridButtonUrl\":\"http://apps.backend.example/b60.png\"}]}]}");
	}

	@After
	public void finish() {
		game.finish();
	}

	@Test
	public void gridIsDownloadedAtStartAndStored() throws Exception {
		final BubbleBattleNativeActivity activity = game.start();
		waitFor(() -> GridManager.getGridHtmlUrl(activity) != null);

		String request = requests(GRID).get(0);
		assertTrue(request, request.contains("?appname=com.ixtenix.bubbleshooterbattle&"));
		assertTrue(request, request.contains("&v=1.2.0.1000&"));
		// The request line ends with the body after a space; here both form fields, ia and am, are
		// empty.
		assertTrue(request, request.endsWith(" ia=&am="));
		assertEquals("http://apps.backend.example/grid/index.html?a=1", GridManager.getGridHtmlUrl(activity));
		assertEquals("market://details?id=x", GridManager.getUpdateUrl(activity, false));
	}

	@Test
	public void gridIsNotDownloadedAgainWithinADayUnlessForced() throws Exception {
		final BubbleBattleNativeActivity activity = game.start();
		waitFor(() -> GridManager.getGridHtmlUrl(activity) != null);

		// A regained connection runs another grid check, but the first download is less than a day
		// old.
		activity.onInternetConnectionEstablished();
		// Idles long enough that a second request would already be recorded.
		Launcher.idle(500);
		assertEquals(1, requests(GRID).size());

		// Passing true forces the check, so a second POST goes out despite the recent download.
		activity.getGridManager().gridCheck(true);
		waitFor(() -> requests(GRID).size() == 2);
	}
}

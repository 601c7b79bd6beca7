/*
 * Checks that starting the game activity opens an analytics session with its key, and that the
 * session ends only once the activity is paused and stopped. Both events are read from the text
 * the test game has printed.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtenix.bubbleshooterbattle.TestGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

@RunWith(DeviceRunner.class)
public class AnalyticsTest {

	private TestGame game;

	@Before
	public void startGame() throws Exception {
		game = new TestGame();
	}

	@After
	public void finish() {
		game.finish();
	}

	@Test
	public void analyticsSessionRunsWithTheGameActivity() {
		game.start();
		assertTrue(game.printed().contains("FlurryAgent onStartSession FLURRY_API_KEY"));
		// This is asserted before the stop, so the end line checked below can only come from the
		// pause and stop.
		assertFalse(game.printed().contains("FlurryAgent onEndSession"));
		game.controller.pause().stop();
		assertTrue(game.printed().contains("FlurryAgent onEndSession"));
	}
}

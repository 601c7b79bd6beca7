/*
 * Checks how logged game events leave the device. setUp logs one event and waits until it is
 * persisted. Each test then ends the session by pausing and stopping the activity, which posts the
 * stored log to the events endpoint. With an OK answer the posted body is a JSON array of the
 * events and the stored log is emptied; without one the log keeps the event.
 */
package com.ixtenix.funnetworks;

import static com.ixtenix.bubbleshooterbattle.TestGame.requests;
import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.Launcher;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

@RunWith(DeviceRunner.class)
public class EventTrackerTest {

	/**
	 * Prefix of each recorded events request; the query string and then the body follow it on the
	 * same line.
	 */
	private static final String EVENTS = "POST /rest/data/1/events/";

	private TestGame game;
	private BubbleBattleNativeActivity activity;

	@Before
	public void startGame() throws Exception {
		game = new TestGame();
		activity = game.start();
		activity.getEventTracker().logEvent("level-won", "button-click", "p1", "level-1");
		// Waits for the persisted log, so each test starts with exactly this one event on disk.
		waitFor(() -> Util.loadData(activity, "EventTrackerLog") != null);
	}

	@After
	public void finish() {
		game.finish();
	}

	@Test
	public void loggedEventsArePostedAsJsonArrayWhenSessionEnds() throws Exception {
		game.serve("rest/data/1/events", "OK");
		game.controller.pause().stop();
		waitFor(() -> requests(EVENTS).size() == 1);

		String request = requests(EVENTS).get(0);
		assertTrue(request, request.contains("&appId=com.ixtenix.bubbleshooterbattle&"));
		// The body starts after the first space past the prefix. For a line made of the prefix,
		// then ?...&appId=...&, a space and [{...}], the substring is just the JSON array.
		JSONArray events = new JSONArray(request.substring(request.indexOf(' ', EVENTS.length()) + 1));
		assertEquals("level-won", events.getJSONObject(0).getString("eid"));
		assertEquals("level-1", events.getJSONObject(0).getString("p1"));
		// The log is cleared only after the server's OK, and asynchronously, hence the wait.
		waitFor(() -> "".equals(Util.loadData(activity, "EventTrackerLog")));
	}

	@Test
	public void logIsKeptWhenServerDoesNotAnswerOk() throws Exception {
		// Nothing is served for the events path here, so the answer is not OK.
		game.controller.pause().stop();
		waitFor(() -> requests(EVENTS).size() == 1);
		// Gives the tracker time to handle the answer, so a wrongly cleared log would show by now.
		Launcher.idle(300);
		assertTrue(Util.loadData(activity, "EventTrackerLog").contains("level-won"));
	}
}

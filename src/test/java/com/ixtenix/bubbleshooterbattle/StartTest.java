/*
 * Tests the launch path from Main through BBExpansionFileActivity to BubbleBattleNativeActivity
 * with an expansion file in place. Robolectric only records starts, so each next activity is built
 * by hand from the intent popped off the shadow application. One test checks the splash and the
 * events fired on pause and resume; the other starts with notification extras and checks that they
 * reach what the program prints.
 */
package com.ixtenix.bubbleshooterbattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(DeviceRunner.class)
public class StartTest {

	/** Launches Main with the intent, with the expansion file in place, through to the game activity. */
	private ActivityController<BubbleBattleNativeActivity> launch(Intent launch) throws Exception {
		// The file is written before Main is built, so the launch finds it.
		TestGame.putExpansionFile(Files.readAllBytes(Paths.get("examples/main.23.com.ixtenix.bubbleshooterbattle.obb")));
		// With this on, starting an activity that the manifest lacks fails instead of being
		// recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Robolectric.buildActivity(Main.class, launch).setup();
		// Popping the recorded intent and building from it keeps its extras for the next activity.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BBExpansionFileActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(BBExpansionFileActivity.class, next).setup();
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BubbleBattleNativeActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(BubbleBattleNativeActivity.class, next).setup();
	}

	@Test
	public void launchWithExpansionFileEndsInGameActivityWithSplashAndFiresLifecycleEvents() throws Exception {
		ActivityController<BubbleBattleNativeActivity> game = launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(game.get().getSplashView().isShown());
		assertTrue(game.get().getSplashProgressBar().isShown());

		final List<Integer> events = new ArrayList<Integer>();
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(int eventId, Object data) {
				events.add(eventId);
			}
		};
		// Only ids -1, 0 and -2 are listened to, so events with other ids are not recorded.
		for (int id : new int[] { -1, 0, -2 }) {
			EventBus.getInstance().addListener(id, listener);
		}
		// A pause followed by a resume must yield exactly these three events, in the order -2, -1,
		// 0.
		game.pause().resume();
		assertEquals(Arrays.asList(-2, -1, 0), events);
		game.pause().stop().destroy();
	}

	@Test
	public void startFromANotificationHandsThePushToTheEngine() throws Exception {
		// TestGame is made first, so its copy of System.out already catches what the launch
		// prints.
		TestGame printing = new TestGame();
		try {
			// The extras ride on the Main intent and, by the asserts, show up in the
			// _OnPushNotification print as JSON.
			ActivityController<BubbleBattleNativeActivity> game = launch(new Intent(Intent.ACTION_MAIN)
					.putExtra("launchedViaNotification", 1L).putExtra("short", "Hi").putExtra("long", "Ten new levels!"));
			assertTrue(printing.printed().contains("_OnPushNotification {"));
			assertTrue(printing.printed().contains("\"long\":\"Ten new levels!\""));
			game.destroy();
		} finally {
			// In finally, so the server stops and System.out is restored even when an assert
			// fails.
			printing.finish();
		}
	}
}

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchWithExpansionFileEndsInGameActivityWithSplashAndFiresLifecycleEvents() throws Exception {
		TestGame.putExpansionFile(Files.readAllBytes(Paths.get("examples/main.23.com.ixtenix.bubbleshooterbattle.obb")));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Robolectric.buildActivity(Main.class).setup();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BBExpansionFileActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(BBExpansionFileActivity.class, next).setup();
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BubbleBattleNativeActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<BubbleBattleNativeActivity> game = Robolectric.buildActivity(BubbleBattleNativeActivity.class, next).setup();
		assertTrue(game.get().getSplashView().isShown());
		assertTrue(game.get().getSplashProgressBar().isShown());

		final List<Integer> events = new ArrayList<Integer>();
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(int eventId, Object data) {
				events.add(eventId);
			}
		};
		for (int id : new int[] { -1, 0, -2 }) {
			EventBus.getInstance().addListener(id, listener);
		}
		game.pause().resume();
		assertEquals(Arrays.asList(-2, -1, 0), events);
		game.pause().stop().destroy();
	}
}

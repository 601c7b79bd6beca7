/*
 * Checks push registration and delivery. setUp serves OK for the register path, starts the game,
 * and stores the registration address under pnp. It also registers an observer that records each
 * successful registration id. Registration counts only when the server body is exactly OK, and an
 * unforced re-registration within a week is skipped. An incoming push becomes a system
 * notification while the activity is paused, but goes to the engine as a JSON message once it is
 * resumed.
 */
package com.ixtenix.funnetworks.push;

import static com.ixtenix.bubbleshooterbattle.TestGame.requests;
import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.GCMIntentService;
import com.ixtenix.bubbleshooterbattle.TestGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(DeviceRunner.class)
public class PushTest {

	/**
	 * Prefix of recorded registration GETs; the query starts with this app's name, so
	 * requests(REGISTER) counts only its registrations.
	 */
	private static final String REGISTER = "GET /push/register?appname=com.ixtenix.bubbleshooterbattle&pt=standin-";

	private TestGame game;
	private BubbleBattleNativeActivity activity;
	/**
	 * Filled by the observer on each successful registration; the error and unregister callbacks
	 * leave it alone.
	 */
	private final List<String> registered = new ArrayList<String>();

	@Before
	public void startGame() throws Exception {
		game = new TestGame().serve("push/register", "OK");
		activity = game.start();
		// the push registration address that the grid gives
		activity.getSharedPreferences("prefs", 0).edit().putString("pnp", "http://apps.backend.example/push/register").commit();
		PushHandler.registerObserver(new PushRegistrationObserver() {
			@Override
			public void onRegistered(String registrationId) {
				registered.add(registrationId);
			}

			@Override
			public void onUnregistered() {
			}

			@Override
			public void onError(String errorId) {
			}
		});
	}

	@After
	public void finish() {
		// The observer is held by PushHandler itself, so it is removed before the next test
		// registers its own.
		PushHandler.unregisterObserver();
		game.finish();
	}

	@Test
	public void registrationReachesTheGameServer() throws Exception {
		PushHandler.register(activity);
		waitFor(() -> registered.size() == 1);
		assertEquals(1, requests(REGISTER).size());
	}

	@Test
	public void onlyAnOkBodyCountsAsRegistered() throws Exception {
		// A JSON body that merely contains OK replaces the plain OK answer.
		game.serve("push/register", "{\"status\":\"OK\"}");
		PushHandler.register(activity);
		waitFor(() -> requests(REGISTER).size() == 1);
		// Waits after the request, so that a late onRegistered would have been recorded before the
		// check.
		TestGame.idle(300);
		assertTrue(registered.isEmpty());
	}

	@Test
	public void registrationIsSkippedWithinAWeekUnlessForced() throws Exception {
		// Turns on the notifications setting in the default preferences file, which is named after
		// the package, before re-registering.
		activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).edit().putBoolean("notifications", true).commit();
		PushNotifications.reRegister(activity, false);
		waitFor(() -> requests(REGISTER).size() == 1);
		// A second unforced call right after the first sends no request.
		PushNotifications.reRegister(activity, false);
		TestGame.idle(300);
		assertEquals(1, requests(REGISTER).size());
		// Passing true forces the registration even though the last one is recent.
		PushNotifications.reRegister(activity, true);
		waitFor(() -> requests(REGISTER).size() == 2);
	}

	@Test
	public void pushIsANotificationInTheBackgroundAndGoesToTheEngineInFront() throws Exception {
		final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A GCM receive intent carrying the short and long texts of one push.
		Intent push = new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("short", "New levels").putExtra("long", "Ten new levels are out!");

		// Paused means the app is in the background, so the push is posted as a notification and
		// does not reach the engine.
		game.controller.pause();
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		assertFalse(game.printed().contains("_OnPushNotification"));

		// Once resumed, the same push goes to the engine as _OnPushNotification, with the long
		// text and the id remote.
		game.controller.resume();
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		waitFor(() -> game.printed().contains("_OnPushNotification {"));
		assertTrue(game.printed().contains("\"long\":\"Ten new levels are out!\""));
		assertTrue(game.printed().contains("\"id\":\"remote\""));
		// The notification posted while paused is gone, and none is posted for the push received
		// in front.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}
}

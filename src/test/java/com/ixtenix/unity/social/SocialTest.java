/*
 * Checks the Facebook and VKontakte bridges against a local account file, named by a system
 * property, that holds a user and two friends. Each test sees its result in the game's printed
 * engine messages. Without the property, logins are declined. `finish` clears the property so that
 * an account does not carry over into the next test.
 */
package com.ixtenix.unity.social;

import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.unity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(DeviceRunner.class)
public class SocialTest {

	private TestGame game;
	private BubbleBattleNativeActivity activity;

	@Before
	public void startGame() throws Exception {
		game = new TestGame();
		activity = game.start();
	}

	@After
	public void finish() {
		System.clearProperty("standin.account");
		game.finish();
	}

	/**
	 * Only Bob is marked as installed, so the friends list that follows must include him and leave
	 * out Cid.
	 */
	private void signInWithAccount() throws Exception {
		File account = File.createTempFile("account", ".json");
		Files.write(account.toPath(), ("{\"id\":\"1001\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"friends\":["
				+ "{\"id\":\"1002\",\"first_name\":\"Bob\",\"last_name\":\"Ray\",\"installed\":true},"
				+ "{\"id\":\"1003\",\"first_name\":\"Cid\",\"last_name\":\"Moe\",\"installed\":false}]}").getBytes("UTF-8"));
		// The property must be set before `logIn` is called, because that call goes on to produce
		// a LoginCompleted message for this account.
		System.setProperty("standin.account", account.getPath());
	}

	@Test
	public void facebookLoginIsDeclinedWithoutAnAccount() throws Exception {
		activity.getFacebook().init();
		waitFor(() -> game.printed().contains("FacebookBridge OnInitCompleted"));
		// Only the output printed after `logIn` is searched, so a message printed earlier cannot
		// satisfy the wait.
		int from = game.printed().length();
		activity.getFacebook().logIn();
		waitFor(() -> game.printed().substring(from).contains("FacebookBridge LoginFailed"));
		assertFalse(activity.getFacebook().isLoggedIn());
	}

	@Test
	public void facebookSignsInAndListsFriendsWhoPlay() throws Exception {
		signInWithAccount();
		activity.getFacebook().logIn();
		waitFor(() -> game.printed().contains("FacebookBridge LoginCompleted"));
		assertTrue(activity.getFacebook().getUser().contains("\"id\":\"1001\""));

		activity.getFacebook().getAppUsingFriends();
		waitFor(() -> game.printed().contains("FacebookBridge FriendsUsingAppListCompleted"));
		// 1002 has the app installed and is listed; 1003 has not and must be absent.
		assertTrue(game.printed().contains("\"id\":\"1002\""));
		assertFalse(game.printed().contains("\"id\":\"1003\""));
	}

	@Test
	public void vkontakteSignsInListsFriendsAndSubscribes() throws Exception {
		signInWithAccount();
		activity.getVkontakte().logIn();
		waitFor(() -> game.printed().contains("VkontakteBridge LoginCompleted"));
		assertTrue(activity.getVkontakte().getUser().contains("\"first_name\":\"Ann\""));

		activity.getVkontakte().getAppUsingFriends();
		// Both requests are issued before waiting; the subscribe message is awaited, and then the
		// friends message, which starts with Bob, is checked in the same output.
		activity.getVkontakte().subscribe();
		waitFor(() -> game.printed().contains("VkontakteBridge SubscribeCompleted"));
		assertTrue(game.printed().contains("VkontakteBridge FriendsUsingAppListCompleted [{\"first_name\":\"Bob\""));
	}

	@Test
	public void vkontakteLoginIsDeclinedWithoutAnAccount() throws Exception {
		activity.getVkontakte().logIn();
		waitFor(() -> game.printed().contains("VkontakteBridge LoginFailed"));
		assertFalse(activity.getVkontakte().isLoggedIn());
	}

	@Test
	public void likeDialogOpensAndItsCloseButtonCancels() throws Exception {
		activity.getFacebook().showLikeDialog();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof FacebookLikePopupDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's close button must both notify the engine that the dialog was cancelled and
		// dismiss the dialog.
		dialog.findViewById(R.id.buttonClose).performClick();
		waitFor(() -> game.printed().contains("NativeBridge _NativeDialogCancelled"));
		assertFalse(dialog.isShowing());
	}
}

/*
 * Checks when the app update popup is shown. Setup stores an update URL under a key built from the
 * app's version code. The popup's visibility is read from the parent of its inner layout. The test
 * then shows the popup, hides it through a pause and resume, and back-dates the stored show time
 * to reopen it.
 */
package com.ixtenix.unity.update;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

@RunWith(DeviceRunner.class)
public class AppUpdatePopupTest {

	private TestGame game;
	private BubbleBattleNativeActivity activity;

	@Before
	public void startGame() throws Exception {
		game = new TestGame();
		activity = game.start();
		// the update URL that the grid gave this version
		Util.getPreferences(activity).edit().putString("updateUrl" + Util.getVersionCode(activity), "market://details?id=x").commit();
	}

	@After
	public void finish() {
		game.finish();
	}

	private int popupVisibility() {
		View popup = activity.findViewById(R.id.update_app_inner_layout);
		// Returns GONE when the inner layout is not in the view tree at all.
		return popup == null ? View.GONE : ((View) popup.getParent()).getVisibility();
	}

	@Test
	public void popupShowsForAnUpdateAndNotAgainWithinTwelveHours() throws Exception {
		AppUpdatePopup.Instance(activity).checkAndShowUpdateAppPopUp();
		assertEquals(View.VISIBLE, popupVisibility());

		// A pause followed by a resume of the activity is expected to hide the popup.
		game.controller.pause().resume();
		assertEquals(View.GONE, popupVisibility());
		AppUpdatePopup.Instance(activity).checkAndShowUpdateAppPopUp();
		assertEquals(View.GONE, popupVisibility());

		// The stored show time is moved back exactly 12 hours, 12 × 3600 × 1000 = 43,200,000 ms;
		// that is enough for the popup to show again.
		activity.getSharedPreferences("AppUpdatePopup", 0).edit().putLong("lastShown", System.currentTimeMillis() - 12 * 3600 * 1000L).commit();
		AppUpdatePopup.Instance(activity).checkAndShowUpdateAppPopUp();
		assertEquals(View.VISIBLE, popupVisibility());
	}
}

/*
 * Drives the parental gate and rate dialogs by tapping their views. The gate shows three numbers
 * as words. answerGate maps each word to its digit through the parental numbers array and taps the
 * matching buttons. The listener writes the outcome into passed, reported and reports, which each
 * test then checks. The waiting helper relies on passed being null before a gate is answered, so
 * tests reset it between answers.
 */
package com.ixtenix.funnetworks.ui.dialog;

import static com.ixtenix.bubbleshooterbattle.TestGame.requests;
import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(DeviceRunner.class)
public class DialogsTest {

	private TestGame game;
	private BubbleBattleNativeActivity activity;
	/**
	 * Null until the gate reports, then the gate's result.
	 */
	private Boolean passed;
	/**
	 * The dialog passed to the last report.
	 */
	private Dialog reported;
	/**
	 * How many times the listener has been called.
	 */
	private int reports;

	@Before
	public void startGame() throws Exception {
		game = new TestGame();
		activity = game.start();
	}

	@After
	public void finish() {
		game.finish();
	}

	/**
	 * A down and an up at the same instant and point count as one tap, so the view's click handler
	 * runs.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Opens a new gate and taps the numbers it shows, in the given order of its three positions. */
	private O7ParentalGateDialog answerGate(int... order) throws Exception {
		O7ParentalGateDialog gate = new O7ParentalGateDialog(activity);
		((O7ParentalGateDialogView) gate.dialogView.getDialogView()).setOnInputFinishedListener(new O7ParentalGateDialogView.OnInputFinishedListener() {
			@Override
			public void onInputFinished(Dialog dialog, boolean result) {
				passed = result;
				reported = dialog;
				reports++;
			}
		});
		answerGate(gate, order);
		return gate;
	}

	/**
	 * A shown word's index in the numbers array is its digit. For example, if the first shown word
	 * sits at index 7, every button in either layout labelled 7 is tapped. The given positions are
	 * answered one after another, and then the method waits for the report.
	 */
	private void answerGate(O7ParentalGateDialog gate, int... order) throws Exception {
		gate.show();
		View view = gate.getWindow().getDecorView();
		List<String> words = Arrays.asList(activity.getResources().getStringArray(R.array.dialog_parental_numbers));
		int[] shown = { R.id.o7DialogParentNumberShowFirst, R.id.o7DialogParentNumberShowSecond, R.id.o7DialogParentNumberShowThird };
		for (int position : order) {
			String digit = "" + words.indexOf(((TextView) view.findViewById(shown[position])).getText().toString());
			for (int group : new int[] { R.id.o7DialogParentButtonsLayout1, R.id.o7DialogParentButtonsLayout2 }) {
				ViewGroup buttons = (ViewGroup) view.findViewById(group);
				for (int i = 0; i < buttons.getChildCount(); i++) {
					if (((Button) buttons.getChildAt(i)).getText().toString().equals(digit)) {
						tap(buttons.getChildAt(i));
					}
				}
			}
		}
		// Returns at once if passed is already set, which is why callers clear it first.
		waitFor(() -> passed != null);
	}

	@Test
	public void parentalGatePassesOnTheShownNumbersInOrder() throws Exception {
		answerGate(0, 1, 2);
		assertEquals(true, passed);
	}

	@Test
	public void parentalGateRefusesAnotherOrder() throws Exception {
		// the three targets are random; with a repeated number some other orders are the same
		do {
			passed = null;
			// Reverse order passes only when the first and third numbers are equal, and then a new
			// gate is tried.
			answerGate(2, 1, 0);
		} while (passed);
		assertEquals(false, passed);
	}

	@Test
	public void parentalGateReportsOnceThoughANumberIsTappedAfterTheThird() throws Exception {
		O7ParentalGateDialog gate = answerGate(0, 1, 2);
		// A fourth tap after the gate has already reported.
		tap(((ViewGroup) gate.findViewById(R.id.o7DialogParentButtonsLayout1)).getChildAt(0));
		// Leaves time for a second report to arrive if this tap caused one.
		TestGame.idle(1000);
		assertEquals(1, reports);
	}

	@Test
	public void parentalGateShownAgainAfterADismissClosesAndReportsWithItself() throws Exception {
		O7ParentalGateDialog gate = answerGate(0, 1, 2);
		gate.dismiss();
		gate.show();
		// The close button shuts the gate that was reopened after a dismiss.
		tap(gate.findViewById(R.id.o7DialogButtonClose));
		assertEquals(false, gate.isShowing());
		// Cleared so that answerGate waits for the next report.
		passed = null;
		answerGate(gate, 0, 1, 2);
		// The report names this same gate instance, not another one.
		assertEquals(gate, reported);
		gate.dismiss();
		passed = null;
		answerGate(gate, 0, 1, 2);
		// Each answered round counts once: the first, the one after close and the one after
		// dismiss.
		assertEquals(3, reports);
	}

	@Test
	public void rateDialogSendsTheRatingToTheServer() throws Exception {
		// The rate URL is stored in the preferences as well as handed to the dialog.
		Util.getPreferences(activity).edit().putString("rateAppUrl", "market://details?id=com.ixtenix.bubbleshooterbattle").commit();
		RateThisAppDialog dialog = new RateThisAppDialog(activity, "market://details?id=com.ixtenix.bubbleshooterbattle");
		dialog.show();
		// Tapping the third star sends the rating with stars=3.
		tap(dialog.findViewById(R.id.rateStar3));
		waitFor(() -> requests("GET /rest/talkingFriends/v1/rate-app/Android/?appId=com.ixtenix.bubbleshooterbattle&").size() == 1);
		assertEquals(true, requests("GET /rest/talkingFriends/v1/rate-app/Android/").get(0).contains("&stars=3&"));
	}
}

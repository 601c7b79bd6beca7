/*
 * Tests the ad-viewing activity using a display factory and a primary listener placed in the
 * shared activity config. On setup it must show the display, report the ad shown, and draw full
 * screen on an opaque black background. On back it moves the task back and finishes. The close is
 * reported only after the activity has been stopped for three seconds, which the test checks by
 * advancing the main looper to just before and just past that mark.
 */
package com.WelreNex.postitial.activity.backing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.WelreNex.mopub.sdk.ActivityConfig;
import com.WelreNex.mopub.sdk.ActivityListener;
import com.WelreNex.mopub.sdk.AdDisplay;
import com.WelreNex.mopub.sdk.DisplayFactory;
import com.WelreNex.postitial.Postitial;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(DeviceRunner.class)
public class AdViewingActivityImplTest {

	private final List<String> events = new ArrayList<String>();

	/**
	 * Inits Postitial on each call and returns the activity config of its ads for the test
	 * application, so every read goes through the same app-wide object.
	 */
	private ActivityConfig config() {
		Postitial.init(RuntimeEnvironment.getApplication());
		return Postitial.getPostitialAds(RuntimeEnvironment.getApplication()).getActivityConfig();
	}

	/**
	 * The config outlives a single test, so its listener and factories are reset here to keep this
	 * test's hooks out of later tests.
	 */
	@After
	public void clearConfig() {
		config().primaryListener = null;
		config().getViewingFactories().clear();
	}

	@Test
	public void showsTheAdAndBackSendsTheTaskBackAndReportsTheCloseThreeSecondsAfterStop() {
		// Records shown and closed into events, so the order of the listener callbacks can be
		// checked against the display's own entry.
		config().primaryListener = new ActivityListener() {
			@Override
			public void onAdShown(Activity activity) {
				events.add("shown");
			}

			@Override
			public void onAdClosed(Activity activity) {
				events.add("closed");
			}
		};
		// The display adds "display" when shown, so the list proves the activity built and showed
		// it before reporting the ad shown.
		config().getViewingFactories().add(new DisplayFactory() {
			@Override
			public AdDisplay create(Activity activity) {
				return new AdDisplay() {
					@Override
					public void show() {
						events.add("display");
					}
				};
			}
		});

		// setup runs create, start and resume, so the display has already been shown when the
		// checks begin.
		ActivityController<AdViewingActivityImpl> controller = Robolectric.buildActivity(AdViewingActivityImpl.class).setup();
		AdViewingActivityImpl activity = controller.get();
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// 0xff000000 is opaque black in ARGB, the background expected on the content's first
		// child.
		assertEquals(0xff000000, ((ColorDrawable) content.getBackground()).getColor());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(Arrays.asList("display", "shown"), events);

		// Back does not report the close yet: it only moves the task back and marks the activity
		// finishing.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertTrue(activity.isFinishing());

		controller.pause().stop();
		// After pause and stop, 2900 ms of looper time is still short of the three-second delay,
		// so no close has been reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(Arrays.asList("display", "shown"), events);
		// The extra 100 ms reaches 3000 ms since the stop, and the close is reported after the
		// other two events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Arrays.asList("display", "shown", "closed"), events);
	}
}

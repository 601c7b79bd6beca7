/*
 * Tests the overlay-closing activity using an overlay factory, an overlay listener and a primary
 * listener set in the shared config. The overlay display puts a view with id 7 in as the content,
 * so finding that id proves the display was shown. Back closes the ad, telling the overlay
 * listener before the primary one, and finishes the activity. The config is cleared after the
 * test.
 */
package com.WelreNex.postitial.activity.backing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.WelreNex.mopub.sdk.ActivityConfig;
import com.WelreNex.mopub.sdk.ActivityListener;
import com.WelreNex.mopub.sdk.AdDisplay;
import com.WelreNex.mopub.sdk.DisplayFactory;
import com.WelreNex.postitial.Postitial;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(DeviceRunner.class)
public class OverlayClosingActivityImplTest {

	private final List<String> events = new ArrayList<String>();

	private ActivityConfig config() {
		Postitial.init(RuntimeEnvironment.getApplication());
		return Postitial.getPostitialAds(RuntimeEnvironment.getApplication()).getActivityConfig();
	}

	@After
	public void clearConfig() {
		config().primaryListener = null;
		config().getOverlayListeners().clear();
		config().getOverlayFactories().clear();
	}

	/**
	 * Builds a listener that logs its name with shown or closed, so the events list shows both
	 * which listener fired and in what order.
	 */
	private ActivityListener listener(final String name) {
		return new ActivityListener() {
			@Override
			public void onAdShown(Activity activity) {
				events.add(name + " shown");
			}

			@Override
			public void onAdClosed(Activity activity) {
				events.add(name + " closed");
			}
		};
	}

	@Test
	public void showsTheOverlayDisplaysAndBackClosesTheAd() {
		config().primaryListener = listener("primary");
		config().getOverlayListeners().add(listener("overlay"));
		config().getOverlayFactories().add(new DisplayFactory() {
			@Override
			public AdDisplay create(final Activity activity) {
				return new AdDisplay() {
					@Override
					public void show() {
						// The display replaces the activity's content with this view, which is why
						// the lookup by id 7 after setup finds it.
						View close = new View(activity);
						close.setId(7);
						activity.setContentView(close);
					}
				};
			}
		});

		Activity activity = Robolectric.buildActivity(OverlayClosingActivityImpl.class).setup().get();
		assertTrue(activity.findViewById(7) != null);

		activity.onBackPressed();
		// The list must equal exactly these two entries, so neither listener may have logged a
		// shown event, and the overlay listener must close first.
		assertEquals(Arrays.asList("overlay closed", "primary closed"), events);
		assertTrue(activity.isFinishing());
	}
}

/*
 * Checks that a TransparentAdView set to transparent leaves a touch to the ad while the ad's pixel
 * under it is opaque. It intercepts the same touch once that pixel has turned transparent and the
 * view's snapshot has been redrawn.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixtenix.bubbleshooterbattle.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransparentAdViewTest {

	@Test
	public void touchWhereTheAdTurnedTransparentIsIntercepted() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TransparentAdView view = new TransparentAdView(activity);
		View ad = new View(activity);
		ad.setBackgroundColor(Color.RED);
		view.addView(ad, new FrameLayout.LayoutParams(100, 100));
		activity.setContentView(view);
		// Runs the pending layout, so the ad has its 100 by 100 px frame and the touch at (50, 50)
		// lands inside it.
		shadowOf(Looper.getMainLooper()).idle();
		view.setIsTransparent(true);
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);
		assertFalse(view.onInterceptTouchEvent(touch));

		// the ad's content changes, the view keeps its size; the snapshot is redrawn after 500 ms
		ad.setBackgroundColor(Color.TRANSPARENT);
		// A 600 ms wait leaves 100 ms past the 500 ms redraw; a shorter wait could still test the
		// old, red snapshot.
		Thread.sleep(600);
		assertTrue(view.onInterceptTouchEvent(touch));
	}
}

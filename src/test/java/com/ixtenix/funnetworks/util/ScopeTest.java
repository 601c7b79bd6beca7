/*
 * Checks that a bitmap ID scope and an image view ID scope can be exited while holding nothing,
 * and that releasing an ID never taken returns false.
 */
package com.ixtenix.funnetworks.util;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixtenix.bubbleshooterbattle.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(DeviceRunner.class)
public class ScopeTest {

	@Test
	public void scopesReleaseAndExitWithNothingHeld() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Scope.BitmapIDScope bitmaps = new Scope.BitmapIDScope(activity);
		// Id 1 was never taken, so release reports false.
		assertFalse(bitmaps.release(1));
		bitmaps.exit();
		new Scope.ImageViewIDScope(activity).exit();
		// Runs the work the exits posted to the main looper, so any failure in it shows in this
		// test.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

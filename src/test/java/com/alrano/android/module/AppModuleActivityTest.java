/*
 * Tests that an HTML app module ad opens in its own activity. The activity is locked to sensor
 * landscape and shows a web view, as the content's first child, loaded with the ad's HTML. Back
 * does not finish the activity.
 */
package com.alrano.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtenix.bubbleshooterbattle.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(DeviceRunner.class)
public class AppModuleActivityTest {

	@Test
	public void showsTheModuleInTheAdsOrientationAndIgnoresBack() {
		Application app = RuntimeEnvironment.getApplication();
		AppAd ad = new AppAd("<p>ad</p>", null, 1, 0);
		// startActivity returns true and only queues the intent; the activity is then built from
		// that intent, taken from the shadow application.
		assertTrue(AppModuleActivity.startActivity(app, new AppModuleController(ad), ad));

		Activity activity = Robolectric.buildActivity(AppModuleActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		WebView module = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The web view must have been loaded through loadDataWithBaseURL with the ad's HTML
		// unchanged.
		assertEquals("<p>ad</p>", shadowOf(module).getLastLoadDataWithBaseURL().data);

		activity.onBackPressed();
		// Back is ignored, so the activity stays open until the module closes it by other means.
		assertFalse(activity.isFinishing());
	}
}

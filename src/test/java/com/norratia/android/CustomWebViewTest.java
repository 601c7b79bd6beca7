/*
 * Checks that a CustomWebView watching keyboard layouts takes a translation of -200 +
 * (screenHeight - 300) when the visible frame loses its bottom 200 px. That is the keyboard's
 * height offset by the root's height below the 300 px main view. The translation returns to 0 once
 * the frame is whole again.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixtenix.bubbleshooterbattle.DeviceRunner;
import com.ixtenix.bubbleshooterbattle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(DeviceRunner.class)
public class CustomWebViewTest {

	@Test
	public void shiftsUpAboveTheKeyboardAndBackWhenItCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Norratia.init(activity);
		// the screen: a 300 px high main view at the top, holding the web view
		FrameLayout screen = new FrameLayout(activity);
		LinearLayout main = new LinearLayout(activity);
		main.setId(R.id.norratia_main);
		CustomWebView web = new CustomWebView(activity);
		main.addView(web, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 300));
		screen.addView(main, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 300));
		activity.setContentView(screen);
		web.watchKeyboardLayout();
		// Lays the views out before the first check, so the zero translation seen is the one after
		// layout.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0f, web.getTranslationY(), 0f);

		// the keyboard takes the bottom 200 px: under Robolectric the visible frame is the display's
		View root = web.getRootView();
		// Read while the display is still full height, so this is the root's full height.
		int screenHeight = root.getHeight();
		int displayHeight = ShadowDisplay.getDefaultDisplay().getHeight();
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(displayHeight - 200);
		// Only the display height changed, so nothing relays out by itself; dispatching the global
		// layout is what makes the web view react.
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(-200 + (screenHeight - 300), web.getTranslationY(), 0f);

		// the keyboard closes
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(displayHeight);
		root.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(0f, web.getTranslationY(), 0f);
	}
}

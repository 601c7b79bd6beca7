/*
 * Checks that AutofitLayout shrinks the text of single-line TextView children to fit their width,
 * with a floor from its min text size attribute. Two 40px views in 300px slots are laid out, and
 * the test expects the shorter name to shrink, stay above 12 and fit, and the very long name to
 * stop at the floor.
 */
package com.cybeto.gamewall.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybeto.gamewall.R;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutofitLayoutTest {

	/**
	 * Every child starts at 40px, so any smaller size after layout comes from the layout; single
	 * line means shrinking is the only way to fit.
	 */
	private static TextView singleLine(Activity activity, String text) {
		TextView view = new TextView(activity);
		view.setSingleLine();
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
		view.setText(text);
		return view;
	}

	@Test
	public void longNamesAreShrunkToFitButNotBelowTheMinSize() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The floor is given in px, so it can be compared below as exactly 12f.
		AutofitLayout layout = new AutofitLayout(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.bee7_minTextSize, "12px").addAttribute(R.attr.bee7_precision, "0.5").build());
		TextView name = singleLine(activity, "Bubble Shooter Battle Deluxe");
		TextView longName = singleLine(activity,
				"Bubble Shooter Battle Deluxe: The Great Big Adventure of the Colourful Bubbles, Collector's Edition");
		layout.addView(name, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(longName, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		activity.setContentView(layout);
		// Idling the main looper runs the pending layout pass, so sizes are settled before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(300, name.getWidth());
		float size = name.getTextSize();
		assertTrue("shrunk: " + size, size < 40 && size > 12);
		// The room for text is the width less the compound paddings, and the measured text must
		// fit within it.
		float room = name.getWidth() - name.getCompoundPaddingLeft() - name.getCompoundPaddingRight();
		assertTrue(name.getPaint().measureText(name.getText().toString()) <= room);
		assertEquals(12f, longName.getTextSize(), 0f);
	}
}

/*
 * Turns touch events into a pressed look and a release callback. A down event marks the button
 * pressed. An up event unmarks it and calls onRelease only when the finger lifts within the view's
 * bounds. A cancel event only unmarks it. Subclasses override onRelease to act.
 */
package com.ixtenix.funnetworks.ui.event;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handling of a button: marked while pressed (its background darkened, or the whole button
 * faded), and onRelease when the finger is lifted inside the button.
 */
public class ButtonOnActionTouchListener implements View.OnTouchListener {

	private final boolean darkenBackground;

	public ButtonOnActionTouchListener() {
		this(false);
	}

	public ButtonOnActionTouchListener(boolean darkenBackground) {
		this.darkenBackground = darkenBackground;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(v, true);
			break;
		case MotionEvent.ACTION_UP:
			setPressed(v, false);
			// The bounds are inclusive and local to the view: on a 100 by 40 button, a lift at
			// (100, 40) counts, but one at (101, 10) does not.
			if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight()) {
				onRelease(v, event);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(v, false);
			break;
		}
		// Returning true for every action keeps the rest of the gesture coming to this listener.
		return true;
	}

	public void onRelease(View v, MotionEvent event) {
	}

	private void setPressed(View v, boolean pressed) {
		v.setPressed(pressed);
		// Darkening needs a background, so without one the button fades instead.
		if (darkenBackground && v.getBackground() != null) {
			if (pressed) {
				v.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			} else {
				v.getBackground().clearColorFilter();
			}
		} else {
			v.setAlpha(pressed ? 0.5f : 1f);
		}
	}
}

package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handling of an image button: faded while pressed, and onRelease when the finger is
 * lifted inside the button.
 */
public class ButtonOnActionTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(v, true);
			break;
		case MotionEvent.ACTION_UP:
			setPressed(v, false);
			if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight()) {
				onRelease(v, event);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(v, false);
			break;
		}
		return true;
	}

	public void onRelease(View v, MotionEvent event) {
	}

	private static void setPressed(View v, boolean pressed) {
		v.setPressed(pressed);
		v.setAlpha(pressed ? 0.5f : 1f);
	}
}

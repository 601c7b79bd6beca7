/*
 * An image view for a splash screen that swallows every touch and runs a callback once, right
 * after the first draw that follows setting it; hideNow takes it out of layout and drops its
 * image.
 */
package com.ixtenix.unity.splash;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SplashView extends ImageView {
	
	private OnSplashDrawCallback callback;

	public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplashView(Context context) {
		super(context);
	}
	
	public void hideNow() {
		setVisibility(View.GONE);
		setImageDrawable(null);
	}
	
	public boolean isVisible() {
		return isShown();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (callback != null) {
			callback.execute();
			// Clearing the callback after it runs limits it to a single draw; later redraws do
			// nothing until a new callback is set.
			callback = null;
		}
	}

	/**
	 * @param callback the callback to set
	 */
	public void setOnFirstDrawCallback(OnSplashDrawCallback callback) {
		this.callback = callback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// consume all touches
		return true;
	}

	public interface OnSplashDrawCallback {
		public void execute();
	}

}

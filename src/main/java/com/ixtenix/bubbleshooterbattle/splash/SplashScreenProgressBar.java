/*
 * Draws a splash progress bar by shifting a fill bitmap left by the unfinished fraction, clipping
 * it to an alpha mask in an offscreen bitmap, then drawing a shine on top. show loads bitmaps once
 * for each fill resource id, setCompleted and touches change the fraction and redraw, and hide
 * drops every bitmap. It resets the id so the next show reloads them.
 */
package com.ixtenix.bubbleshooterbattle.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixtenix.bubbleshooterbattle.R;

public class SplashScreenProgressBar extends ImageView {

	private Bitmap mask;
	private Bitmap progressBar;
	/**
	 * Starts at 0, so the first show with a real resource id always loads the bitmaps.
	 */
	private int progressBarResourceId;
	private Bitmap shine;
	private float completedFactor;

	private Bitmap maskedProgress;

	private Canvas maskedCanvas;
	private Paint paint;

	public SplashScreenProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SplashScreenProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SplashScreenProgressBar(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Preloads the default images at zero fill, passing reset false so the visibility from the
		// layout is kept.
		show(R.drawable.splash_pb_fill,R.drawable.splash_pb_shine, 0, false);
	}

	public void show(int progressBarId, int shineId, float factor) {
		show(progressBarId, shineId, factor, true);
	}

	public void show(int progressBarId, int shineId, float factor, boolean reset)
	{
		if (reset) {
			setVisibility(View.VISIBLE);
		}

		// The mask is decoded once and kept until hide clears it.
		if (mask == null) {
			mask = BitmapFactory.decodeResource(getResources(), R.drawable.splash_pb_alpha);
		}

		// The fill and shine are reloaded only when the fill id changes; calling again with the
		// same id also leaves completedFactor unchanged, so later progress must go through
		// setCompleted.
		if (progressBarId != progressBarResourceId)
		{
			progressBarResourceId = progressBarId;
			this.completedFactor = factor;

			progressBar = null;
			maskedCanvas = null;
			shine = null;

			shine = BitmapFactory.decodeResource(getResources(), shineId);
			progressBar = BitmapFactory.decodeResource(getResources(), progressBarId);

			Bitmap.Config transferConfig = mask.getConfig();
			if (mask.getConfig() == null) {
				transferConfig = Bitmap.Config.ARGB_8888;
			}
			// A mutable copy of the mask gives an offscreen bitmap the mask's size; copy needs a
			// config, so ARGB_8888 is used when the mask reports none.
			maskedProgress = mask.copy(transferConfig, true);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn after hide, or before the first show, because mask and shine are null
		// then.
		if (mask != null && shine != null) {
			// Created lazily because show() clears maskedCanvas whenever it replaces maskedProgress, so
			// the canvas is rebuilt on the new bitmap.
			if (maskedCanvas == null) {
				maskedCanvas = new Canvas(maskedProgress);
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			}

			super.onDraw(canvas);
	
			// With a 200 px fill and factor 0.25, delta is 150, so the fill is drawn at x = -150
			// and only its rightmost 50 px show at the left edge.
			final float delta = progressBar.getWidth() * (1f - completedFactor);
			// Cleared first, so a smaller completion leaves no earlier, wider fill behind.
			maskedProgress.eraseColor(0);
			maskedCanvas.drawBitmap(progressBar, -delta, 0, null);
			// DST_IN keeps the shifted fill only where the mask is opaque, giving the bar its
			// shape.
			maskedCanvas.drawBitmap(mask, 0, 0, paint);
			canvas.drawBitmap(maskedProgress, 0, 0, null);
			canvas.drawBitmap(shine, 0, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			// The touch x maps to a percentage of the view width: x 150 on a 300 px view gives 50;
			// setCompleted clamps values that fall outside the view.
			setCompleted((int)(event.getX() / getWidth() * 100));
		}

		return super.onTouchEvent(event);
	}

	public void setCompleted(int percentage) {
		if (percentage > 100) {
			percentage = 100;
		}
		if (percentage < 0) {
			percentage = 0;
		}
		// Out-of-range input is clamped to 0 to 100 before it becomes a 0 to 1 factor, so 150
		// becomes 1.0.
		completedFactor = percentage / 100f;
		invalidate();
	}

	public void hide() {
		setVisibility(View.GONE);
		progressBar = null;
		maskedCanvas = null;

		mask = null;
		maskedProgress  = null;
		shine = null;

		// Resetting the id makes the next show reload every bitmap, even for the same resource.
		progressBarResourceId = 0;
	}
}

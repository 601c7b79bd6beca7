package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The "Ad" label beside the banner; it is as high as the ad manager says.
 */
public class O7AdLabelImageView extends ImageView {

	/** The label's height in pixels; 0 leaves the image's own height. */
	public int labelHeight;

	public O7AdLabelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (labelHeight > 0) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

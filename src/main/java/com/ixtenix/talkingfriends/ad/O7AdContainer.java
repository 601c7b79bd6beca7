package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The view that holds the banner and its ad label.
 */
public class O7AdContainer extends RelativeLayout {

	public O7AdContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Lays the banner and the label out again after the label moved. */
	public void calcLayout() {
		requestLayout();
		invalidate();
	}
}

package com.ixtenix.unity.splash;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that takes its progress as a percentage.
 */
public class HorizontalProgressBar extends ProgressBar {

	public HorizontalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public void setCompleted(int percentage) {
		setProgress(percentage);
	}
}

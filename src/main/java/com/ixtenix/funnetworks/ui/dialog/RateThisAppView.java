package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The star rating view of the rate-this-app dialog.
 */
public class RateThisAppView extends LinearLayout {

	/** Shows the dialog on every request and marks the sent ratings as devel. */
	public static boolean debugMode;

	public RateThisAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

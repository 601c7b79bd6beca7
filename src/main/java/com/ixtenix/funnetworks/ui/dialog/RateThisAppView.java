package com.ixtenix.funnetworks.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

/**
 * The star rating view of the rate-this-app dialog. A tapped star sends the rating to the game's
 * server; four or five stars also open the store page that the grid names for rating the app.
 */
public class RateThisAppView extends LinearLayout implements DialogContent {

	/** Shows the dialog on every request and marks the sent ratings as devel. */
	public static boolean debugMode;

	private static final int[] STARS = { R.id.rateStar1, R.id.rateStar2, R.id.rateStar3, R.id.rateStar4, R.id.rateStar5 };

	private Dialog dialog;
	private boolean initialised;

	public RateThisAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The store page to rate the app in, from the grid; null when there is none. */
	public String getStoreUrl() {
		return Util.getPreferences(getContext()).getString("rateAppUrl", null);
	}

	public boolean isInitialised() {
		return initialised;
	}

	/** Wires the stars and the close button, and counts the dialog as displayed. */
	public void init(Dialog dialog, String appUrl) {
		this.dialog = dialog;
		for (int i = 0; i < STARS.length; i++) {
			final int stars = i + 1;
			findViewById(STARS[i]).setOnTouchListener(new ButtonOnActionTouchListener() {
				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);
					rate(stars);
				}
			});
		}
		findViewById(R.id.rateClose).setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				RateThisAppView.this.dialog.dismiss();
			}
		});
		SharedPreferences prefs = Util.getPreferences(getContext());
		prefs.edit().putInt("rateDialogDisplayedCount", prefs.getInt("rateDialogDisplayedCount", 0) + 1)
				.putLong("rateDialogLastDisplayedTimestamp", System.currentTimeMillis()).commit();
		initialised = true;
	}

	private void rate(int stars) {
		final String url = FunNetworks.buildRateAppUrl(FunNetworks.isUseApps2(getContext()), stars);
		QueueDispatcher.getInstance().post(new Runnable() {
			@Override
			public void run() {
				try {
					RESTClient.requestText(url, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (stars >= 4) {
			ActionUtils.openUri((Activity) getContext(), Uri.parse(getStoreUrl()));
		}
		dialog.dismiss();
	}

	@Override
	public View getDialogView() {
		return this;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void dismiss() {
		dialog = null;
	}
}

/*
 * Stand-in for the Torroza SDK's full-screen ad activity: it shows the expanded MM4RM ad whose id
 * its intent carries (closing at once if there is none), and dismiss closes it.
 */
package com.torroza.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.torroza.android.internal.TorrozaContext;

public class TorrozaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View expanded = TorrozaContext.takeExpandedAd(getIntent().getIntExtra("com.torroza.MM4RM_AdID", -1), this);
		if (expanded == null) {
			finish();
			return;
		}
		setContentView(expanded);
	}

	public void dismiss() {
		finish();
	}
}

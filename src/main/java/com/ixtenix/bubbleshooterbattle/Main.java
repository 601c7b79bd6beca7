/*
 * Launcher step that forwards the launch intent's extras and data to BBExpansionFileActivity. If
 * that activity cannot be resolved, it sends the same extras and data to
 * BubbleBattleNativeActivity instead.
 */
package com.ixtenix.bubbleshooterbattle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

public class Main extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = new Intent(this, BBExpansionFileActivity.class);
		if (getIntent().getExtras() != null) {
			i.putExtras(getIntent().getExtras());
		}
		if (getIntent().getData() != null) {
			i.setData(getIntent().getData());
		}
		
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Intent fallback = new Intent(this, BubbleBattleNativeActivity.class);
			if (getIntent().getExtras() != null) {
				fallback.putExtras(getIntent().getExtras());
			}
			if (getIntent().getData() != null) {
				fallback.setData(getIntent().getData());
			}
			startActivity(fallback);
		}
		// finish runs on both paths, so this activity does not stay on the back stack behind the
		// one it started.
		finish();
	}
}

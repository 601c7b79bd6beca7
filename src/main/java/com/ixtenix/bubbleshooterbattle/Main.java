package com.ixtenix.bubbleshooterbattle;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher step that opens ExpansionFileActivity, falling back to BubbleBattleNativeActivity when
 * that activity cannot be found.
 */
public class Main extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = new Intent(this, BBExpansionFileActivity.class);
		if (getIntent().getExtras() != null) {
			// Extras and data are forwarded so launch parameters reach the next screen.
			i.putExtras(getIntent().getExtras());
		}
		if (getIntent().getData() != null) {
			i.setData(getIntent().getData());
		}
		
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Intent i1 = new Intent(this, BubbleBattleNativeActivity.class);
			if (getIntent().getExtras() != null) {
				i1.putExtras(getIntent().getExtras());
			}
			if (getIntent().getData() != null) {
				i1.setData(getIntent().getData());
			}
			startActivity(i1);
		}
		// Finishing keeps this activity off the back stack.
		finish();
	}
}

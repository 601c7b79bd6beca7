package com.ixtenix.talkingfriends.event;

import android.content.Intent;

/**
 * The arguments of Activity.onActivityResult, fired as the data of event -9.
 */
public class ActivityResult {
	public final int requestCode;
	public final int resultCode;
	public final Intent data;

	public ActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}

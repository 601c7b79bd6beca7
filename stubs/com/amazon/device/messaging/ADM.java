/*
 * Stand-in for Amazon Device Messaging, for compiling only: the build deletes its class after
 * compiling, so that at run time the app finds no ADM, as on a Google device, and takes GCM.
 */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {

	public ADM(Context context) {
	}

	public void startRegister() {
	}

	public void startUnregister() {
	}
}

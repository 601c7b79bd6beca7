/*
 * Stand-in for the GCM client library's registrar. There is no GCM server here: registering hands
 * the app's GCM intent service (<package>.GCMIntentService) a registration id built from the
 * sender id, as the GCM server would, and unregistering tells it the id is gone.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	public static void register(Context context, String... senderIds) {
		send(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", "standin-" + String.join("-", senderIds)));
	}

	public static void unregister(Context context) {
		send(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	private static void send(Context context, Intent intent) {
		context.startService(intent.setComponent(new ComponentName(context, context.getPackageName() + ".GCMIntentService")));
	}
}

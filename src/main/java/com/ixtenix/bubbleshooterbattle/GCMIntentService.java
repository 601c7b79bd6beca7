package com.ixtenix.bubbleshooterbattle;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.ixtenix.funnetworks.push.PushHandler;

/**
 * Receives the game's push registration and messages from GCM and hands them to the push handler.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onRegistered(Context context, String registrationId) {
		PushHandler.onRegistered(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		PushHandler.onUnregistered(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		PushHandler.onMessage(context, intent);
	}
}

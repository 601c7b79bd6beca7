/*
 * Stand-in for the APK expansion downloader library's download service. The downloads it would
 * make need the store's licence check, which the stand-in refuses, so the service has nothing to
 * do; the client side (DownloaderClientMarshaller) reports the outcome.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

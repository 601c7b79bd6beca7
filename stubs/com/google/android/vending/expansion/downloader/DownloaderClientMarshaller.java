/*
 * Stand-in for the APK expansion downloader library's client side. A download needs the store's
 * licence check, and the licence server stand-in always refuses: starting reports that a download
 * is required, and the connected client is told, on the main looper, that it failed unlicensed
 * (state 15).
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public class DownloaderClientMarshaller {

	public static final int DOWNLOAD_REQUIRED = 2;
	public static final int STATE_FAILED_UNLICENSED = 15;

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final Messenger messenger = new Messenger(handler);
		final Runnable report = new Runnable() {
			@Override
			public void run() {
				client.onServiceConnected(messenger);
				client.onDownloadStateChanged(STATE_FAILED_UNLICENSED);
			}
		};
		return new IStub() {
			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
				handler.post(report);
			}

			@Override
			public void disconnect(Context c) {
				handler.removeCallbacks(report);
			}
		};
	}
}

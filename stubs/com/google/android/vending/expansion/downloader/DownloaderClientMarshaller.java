/*
 * Stand-in for the APK expansion downloader library's client side. A download needs the store's
 * licence check, and the licence server stand-in always refuses: starting reports that a download
 * is required, and the connected client is told, on the main looper, that it failed unlicensed
 * (state 15), unless a main expansion file already lies in the app's obb folder: that one counts
 * as downloaded (state 5), for the client to verify.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {

	public static final int DOWNLOAD_REQUIRED = 2;
	public static final int STATE_COMPLETED = 5;
	public static final int STATE_FAILED_UNLICENSED = 15;

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
		return new Stub(client);
	}

	private static class Stub implements IStub, Runnable {
		private final IDownloaderClient client;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final Messenger messenger = new Messenger(handler);
		private Context context;

		Stub(IDownloaderClient client) {
			this.client = client;
		}

		@Override
		public Messenger getMessenger() {
			return messenger;
		}

		@Override
		public void connect(Context c) {
			context = c;
			handler.post(this);
		}

		@Override
		public void disconnect(Context c) {
			handler.removeCallbacks(this);
		}

		@Override
		public void run() {
			client.onServiceConnected(messenger);
			client.onDownloadStateChanged(downloaded() ? STATE_COMPLETED : STATE_FAILED_UNLICENSED);
		}

		private boolean downloaded() {
			String[] names = new File(Helpers.generateSaveFileName(context, "")).list();
			for (String name : names != null ? names : new String[0]) {
				if (name.startsWith("main.") && name.endsWith("." + context.getPackageName() + ".obb")) {
					return true;
				}
			}
			return false;
		}
	}
}

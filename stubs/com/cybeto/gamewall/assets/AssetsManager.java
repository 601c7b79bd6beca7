/*
 * Stand-in for the Bee7 game wall's asset manager: runs image tasks one at a time on a background
 * thread and hands each result to its task on the main thread. The default icon is a plain grey
 * square.
 */
package com.cybeto.gamewall.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AssetsManager {

	private static AssetsManager instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "bee7-assets");
			thread.setDaemon(true);
			return thread;
		}
	});

	private AssetsManager() {
	}

	public static synchronized AssetsManager getInstance() {
		if (instance == null) {
			instance = new AssetsManager();
		}
		return instance;
	}

	public void runIconTask(final AssetsManagerSetBitmapTask task) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = task.load();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						task.bitmapLoadedPost(bitmap);
					}
				});
			}
		});
	}

	public static Bitmap getDefaultIcon(Context context) {
		int size = Math.round(64 * context.getResources().getDisplayMetrics().density);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff9e9e9e);
		return bitmap;
	}
}

/*
 * Stand-in for Leadbolt AppTracker: it loads and caches nothing; each module load reports
 * "no fill" to the module listener set last, later on the main looper.
 */
package com.apptracker.android.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.listener.AppModuleListener;

public class AppTracker {

	private static String appId;
	private static volatile AppModuleListener moduleListener;

	private AppTracker() {
	}

	public static void startSession(Context context, String appId) {
		AppTracker.appId = appId;
	}

	public static void setModuleListener(AppModuleListener listener) {
		moduleListener = listener;
	}

	public static void loadModule(Context context, String location) {
		reportNoFill(location);
	}

	public static void loadModuleToCache(Context context, String location) {
		reportNoFill(location);
	}

	private static void reportNoFill(final String location) {
		System.out.println("AppTracker load " + location);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AppModuleListener listener = moduleListener;
				if (listener != null) {
					listener.onModuleFailed(location, "no fill", false);
				}
			}
		});
	}
}

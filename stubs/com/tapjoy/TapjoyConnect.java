/*
 * Stand-in for the Tapjoy SDK's connection. There is no Tapjoy server: asking for the point
 * balance or spending points reports failure to the notifier later, on the main looper.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class TapjoyConnect {

	private static TapjoyConnect instance;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private TapjoyConnect() {
	}

	public static void enableLogging(boolean enable) {
	}

	public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey,
			Hashtable<String, String> flags) {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
		return instance;
	}

	public void getTapPoints(final TapjoyNotifier notifier) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifier.getUpdatePointsFailed("no Tapjoy server");
			}
		});
	}

	public void spendTapPoints(int points, final TapjoySpendPointsNotifier notifier) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifier.getSpendPointsResponseFailed("no Tapjoy server");
			}
		});
	}
}

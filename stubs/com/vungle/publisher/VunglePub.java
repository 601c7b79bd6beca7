/*
 * Stand-in for the Vungle publisher SDK. It loads no video: nothing is ever playable, and asking
 * to play tells each registered listener later, on the main looper, that no ad is available.
 */
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {

	private static VunglePub instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AdConfig globalAdConfig = new AdConfig();
	private EventListener[] listeners = new EventListener[0];

	private VunglePub() {
	}

	public static synchronized VunglePub getInstance() {
		if (instance == null) {
			instance = new VunglePub();
		}
		return instance;
	}

	public void init(Context context, String appId) {
	}

	public AdConfig getGlobalAdConfig() {
		return globalAdConfig;
	}

	public void setEventListeners(EventListener... eventListeners) {
		listeners = eventListeners != null ? eventListeners.clone() : new EventListener[0];
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public boolean isAdPlayable() {
		System.out.println("Vungle isAdPlayable false");
		return false;
	}

	public void playAd() {
		System.out.println("Vungle playAd");
		final EventListener[] targets = listeners;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (EventListener listener : targets) {
					listener.onAdUnavailable("no ad");
				}
			}
		});
	}
}

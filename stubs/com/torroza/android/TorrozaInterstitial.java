/*
 * Stand-in for the Torroza SDK's interstitial: creating one starts a request that loads nothing
 * and reports the failure to its listener later on the main looper; display shows nothing.
 */
package com.torroza.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TorrozaInterstitial {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String position;
	private final Activity activity;
	private final TorrozaInterstitialListener listener;

	public TorrozaInterstitial(String position, Activity activity, TorrozaInterstitialListener listener) {
		this.position = position;
		this.activity = activity;
		this.listener = listener;
		System.out.println("TorrozaInterstitial request " + position);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (TorrozaInterstitial.this.listener != null) {
					TorrozaInterstitial.this.listener.onInterstitialFailedToReceive(TorrozaInterstitial.this);
				}
			}
		});
	}

	public void display() {
	}
}

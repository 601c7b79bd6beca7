/*
 * Stand-in for the Torroza SDK's banner view: it shows nothing and loads nothing; each rollover
 * reports a failure to its listener later on the main looper.
 */
package com.torroza.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class TorrozaAdView extends View {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String position;
	private int refreshInterval;
	private String animationType;
	private TorrozaAdViewListener listener;

	public TorrozaAdView(String position, Context context) {
		super(context);
		this.position = position;
	}

	public void setRefreshInterval(int seconds) {
		refreshInterval = seconds;
	}

	public void setAnimationType(String type) {
		animationType = type;
	}

	public void setListener(TorrozaAdViewListener listener) {
		this.listener = listener;
	}

	public void rollover() {
		System.out.println("TorrozaAdView rollover " + position);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				TorrozaAdViewListener l = listener;
				if (l != null) {
					l.onFailedToReceiveAd(TorrozaAdView.this);
				}
			}
		});
	}
}

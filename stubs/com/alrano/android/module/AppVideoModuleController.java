/*
 * Stand-in for the alrano SDK's controller of a video ad module: plays the ad's video in an
 * AppVideoView centred in the activity it is handed, pausing and resuming it with the activity.
 */
package com.alrano.android.module;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alrano.android.advert.AppVideoView;

public class AppVideoModuleController {

	private final AppAd ad;
	private AppVideoView videoView;

	public AppVideoModuleController(AppAd ad) {
		this.ad = ad;
	}

	public void displayModuleInCurrentActity(Activity activity) {
		final AppVideoView view = new AppVideoView(activity, ad);
		view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				view.setMediaPlayer(mp);
			}
		});
		view.setVideoURI(Uri.parse(ad.videoUrl));
		FrameLayout frame = new FrameLayout(activity);
		frame.setBackgroundColor(0xff000000);
		frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		activity.setContentView(frame);
		videoView = view;
	}

	public void updateLayout(int orientation) {
		if (videoView != null) {
			videoView.requestLayout();
		}
	}

	public void pause() {
		if (videoView != null) {
			videoView.onPause();
		}
	}

	public void resume() {
		if (videoView != null) {
			videoView.onResume();
		}
	}
}

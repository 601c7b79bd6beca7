/*
 * Stand-in for the Bee7 game wall's ExoPlayer-based video player. ExoPlayer is not available, so
 * it plays as NativeVideoPlayer does, over android.media.MediaPlayer.
 */
package com.cybeto.gamewall.video.exoplayer;

import android.content.Context;

import com.cybeto.gamewall.video.NativeVideoPlayer;
import com.cybeto.gamewall.video.VideoCallbackListener;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

public class ExoVideoPlayer extends NativeVideoPlayer {

	public ExoVideoPlayer(Context context, String url, int startPosition, boolean loop, boolean autoPlay,
			VideoCallbackListener callback, AppOffersModel.VideoPrequalGlobalConfig globalConfig) {
		super(context, url, startPosition, loop, autoPlay, callback);
	}
}

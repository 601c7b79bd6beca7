/*
 * A VideoView that remembers where playback was paused and the skip time of its ad. onPause
 * records the current position and then pauses; onResume seeks back to it and starts again. Each
 * start also clears the dirty flag.
 */
package com.alrano.android.advert;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.alrano.android.module.AppAd;
import com.alrano.android.util.AppEncryption;
import com.alrano.android.util.AppLog;

public class AppVideoView extends VideoView{
	protected MediaPlayer mediaPlayer;
	final static int bufferLimit = 400;
	boolean ready = true;
	boolean dirty = false;
	/**
	 * Playback position in milliseconds; it starts at 0, so onResume before any onPause seeks to
	 * the beginning.
	 */
	int lastPausedPosition = 0;
	int skipAllowTime;
	
	public void onPause()
	{
		// The position is read before pausing so that onResume can seek back to exactly this
		// point.
		lastPausedPosition = getCurrentPosition();
		pause();
	
	}
	
	public void setLastPausedPosition(int lastPausedPosition) {
		this.lastPausedPosition = lastPausedPosition;
	}

	public void onResume()
	{

		// Seeking before start makes playback continue from the saved point instead of the
		// player's current position.
		seekTo(lastPausedPosition);
		start();
	}
	
	public AppVideoView(Context context, AppAd ad) {
		super(context); 
		// The ad must be non-null; its skip time is read once here and not refreshed later.
		this.skipAllowTime = ad.getAllowSkip();		
	}

	@Override 
	protected void onLayout(final boolean frame, final int left, final int top, 
			final int right, final int bottom) {

		super.onLayout(frame, left, top, right, bottom);
		// Makes the surface follow the size the view was just laid out to.
		this.getHolder().setSizeFromLayout();

	}
	
	public void setMediaPlayer(MediaPlayer mp) {
		mediaPlayer = mp;
	}
	
	
	@Override
	public void start(){
		super.start();
		AppLog.d("AlraNo", AppEncryption.decrypt(""));
		// Every start resets dirty to false.
		dirty = false;
	
	}

	/**
	 * Get the time specified for skipping video.
	 */
	public int getSkipAllowTime(){

		return skipAllowTime;
	}
	
	public int getLastPausedPosition(){
		return lastPausedPosition;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}
	
}

/*
 * Stand-in for the Bee7 game wall's native video player: a small player over
 * android.media.MediaPlayer. It shows the video in a TextureView that it hands to its callback
 * (playing on without a picture while the view has no surface), with a thin progress bar as its
 * media controller, and tells the callback on the main looper about buffering, the start, the
 * seconds left, the end and errors. Mute is kept in the "bee7PlayerConf" preferences.
 */
package com.cybeto.gamewall.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Plays one URL through a MediaPlayer that load() builds afresh, resetting the playback flags;
 * once prepared it seeks to the start position and begins unless pauseVideo came first, in which
 * case resumeVideo begins it. While playing, the tick re-posts itself every 250 ms. It keeps the
 * furthest position reached, so getPlayedPercent does not drop after a seek back (12,000 of 30,000
 * ms gives 40). It reports the seconds left rounded up (4,001 ms gives 5), and only when that
 * number changes. stopVideo reports an end marked as closed only after playback began and before
 * completion, then releases the player; errors also release it. After onDestroy, showVideo and
 * replay no longer load.
 */
public class NativeVideoPlayer implements VideoPlayerInterface {

	private static final String PREFS = "bee7PlayerConf";
	private static final String MUTE_KEY = "pref_player_mute_conf_key";
	private static final long TICK_MS = 250;

	private final String url;
	private final int startPosition;
	private final boolean loop;
	private final VideoCallbackListener callback;
	private final SharedPreferences prefs;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ProgressBar controller;

	private MediaPlayer player;
	private Surface surface;
	private boolean muted;
	private boolean prepared;
	private boolean started;
	private boolean completed;
	private boolean paused;
	private boolean destroyed;
	private int duration;
	private int maxPosition;
	private long lastSecondsToEnd = -1;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			updatePosition();
			long secondsToEnd = (duration - player.getCurrentPosition() + 999) / 1000;
			if (secondsToEnd != lastSecondsToEnd) {
				lastSecondsToEnd = secondsToEnd;
				callback.onTimeToEndUpdate(Math.max(0, secondsToEnd));
			}
			handler.postDelayed(this, TICK_MS);
		}
	};

	/**
	 * Starts loading at once when autoPlay is set, else on showVideo. A start position above 0 is
	 * where playback starts, in milliseconds; loop plays the video over and over.
	 */
	public NativeVideoPlayer(Context context, String url, int startPosition, boolean loop, boolean autoPlay,
			VideoCallbackListener callback) {
		this.url = url;
		this.startPosition = startPosition;
		this.loop = loop;
		this.callback = callback;
		prefs = context.getSharedPreferences(PREFS, 0);
		muted = prefs.getBoolean(MUTE_KEY, false);

		TextureView textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
				surface = new Surface(texture);
				if (player != null) {
					player.setSurface(surface);
				}
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
				if (player != null) {
					player.setSurface(null);
				}
				if (surface != null) {
					surface.release();
					surface = null;
				}
				return true;
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture texture) {
			}
		});
		ViewGroup container = callback.attachTextureView(textureView);
		controller = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		controller.setVisibility(View.GONE);
		if (container != null) {
			container.addView(controller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		if (autoPlay) {
			load();
		}
	}

	private void load() {
		prepared = false;
		started = false;
		completed = false;
		maxPosition = 0;
		lastSecondsToEnd = -1;
		callback.onBuffer(true);
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				duration = mp.getDuration();
				controller.setMax(duration);
				if (startPosition > 0) {
					mp.seekTo(startPosition);
				}
				callback.onBuffer(false);
				if (!paused) {
					begin();
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				handler.removeCallbacks(tick);
				maxPosition = duration;
				controller.setProgress(duration);
				completed = true;
				callback.onTimeToEndUpdate(0);
				callback.onVideoEnd(getPlayedPercent(), false);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				fail("MediaPlayer error " + what + " (" + extra + ")");
				return true;
			}
		});
		player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					callback.onBuffer(true);
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					callback.onBuffer(false);
				}
				return false;
			}
		});
		if (surface != null) {
			player.setSurface(surface);
		}
		applyVolume();
		player.setLooping(loop);
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (final Exception e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					fail("cannot play " + url + ": " + e.getMessage());
				}
			});
		}
	}

	private void begin() {
		player.start();
		started = true;
		callback.onVideoStart();
		handler.removeCallbacks(tick);
		tick.run();
	}

	private void fail(String error) {
		release();
		callback.onBuffer(false);
		callback.onError(error);
	}

	private void release() {
		handler.removeCallbacks(tick);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void updatePosition() {
		if (prepared && !completed) {
			int position = player.getCurrentPosition();
			maxPosition = Math.max(maxPosition, position);
			controller.setProgress(position);
		}
	}

	private void applyVolume() {
		if (player != null) {
			float volume = muted ? 0f : 1f;
			player.setVolume(volume, volume);
		}
	}

	@Override
	public void showVideo() {
		if (player == null && !destroyed) {
			load();
		}
	}

	@Override
	public void pauseVideo() {
		paused = true;
		if (isPlaying()) {
			player.pause();
			handler.removeCallbacks(tick);
		}
	}

	@Override
	public void resumeVideo() {
		paused = false;
		if (!prepared || completed) {
			return;
		}
		if (!started) {
			begin();
		} else if (!player.isPlaying()) {
			player.start();
			handler.removeCallbacks(tick);
			tick.run();
		}
	}

	@Override
	public void stopVideo() {
		if (prepared && started && !completed) {
			updatePosition();
			int percent = getPlayedPercent();
			player.stop();
			release();
			callback.onVideoEnd(percent, true);
		} else {
			release();
		}
	}

	@Override
	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	@Override
	public boolean toggleMute() {
		muted = !muted;
		prefs.edit().putBoolean(MUTE_KEY, muted).apply();
		applyVolume();
		return !muted;
	}

	@Override
	public boolean replay() {
		if (destroyed) {
			return false;
		}
		paused = false;
		if (prepared) {
			completed = false;
			maxPosition = 0;
			lastSecondsToEnd = -1;
			player.seekTo(0);
			begin();
		} else {
			release();
			load();
		}
		return true;
	}

	@Override
	public boolean shouldSeekToEnd() {
		return completed;
	}

	@Override
	public void seekToVideonEnd(int millisBeforeEnd) {
		if (!prepared) {
			return;
		}
		paused = false;
		completed = false;
		player.seekTo(Math.max(0, duration - millisBeforeEnd));
		player.start();
		handler.removeCallbacks(tick);
		tick.run();
	}

	@Override
	public void showMediaController() {
		controller.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideMediaController() {
		controller.setVisibility(View.GONE);
	}

	@Override
	public int getPlayedPercent() {
		updatePosition();
		return duration > 0 ? (int) (maxPosition * 100L / duration) : 0;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		release();
	}
}

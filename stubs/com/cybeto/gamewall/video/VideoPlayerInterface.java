/* Stand-in for the Bee7 game wall's video player interface: what the game wall asks of a player. */
package com.cybeto.gamewall.video;

public interface VideoPlayerInterface {

	void showVideo();

	void pauseVideo();

	void resumeVideo();

	void stopVideo();

	boolean isPlaying();

	/** Returns true when the sound is on afterwards. */
	boolean toggleMute();

	boolean replay();

	/** True when playback cannot go on where it stopped, and should go to the end instead. */
	boolean shouldSeekToEnd();

	/** Plays the last milliseconds of the video. */
	void seekToVideonEnd(int millisBeforeEnd);

	void showMediaController();

	void hideMediaController();

	int getPlayedPercent();

	void onDestroy();
}

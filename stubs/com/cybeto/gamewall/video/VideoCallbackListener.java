/* Stand-in for the Bee7 game wall's video player callback: where the video shows, and how playback goes. */
package com.cybeto.gamewall.video;

import android.view.TextureView;
import android.view.ViewGroup;

public interface VideoCallbackListener {

	/** Puts the player's view in the screen; returns the group it was put in. */
	ViewGroup attachTextureView(TextureView textureView);

	void onError(String error);

	/** True while the video is loading or buffering, false once it can play. */
	void onBuffer(boolean buffering);

	void onVideoStart();

	/** The played part in percent, and whether the video was stopped before its end. */
	void onVideoEnd(int percent, boolean isCloseButtonClick);

	void onTimeToEndUpdate(long secondsToEnd);
}

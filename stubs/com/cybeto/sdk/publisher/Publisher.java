/*
 * Stand-in for the Bee7 SDK's publisher. Its back end is not in the build: the video events it is
 * told are printed to standard output, and it hands out the offers model it was made with.
 */
package com.cybeto.sdk.publisher;

import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

public class Publisher {

	/** Where in the game wall an offer was opened from. */
	public enum AppOfferStartOrigin {
		INLINE_VIDEO, INLINE_VIDEO_IMG_BTN
	}

	private final AppOffersModel appOffersModel;

	public Publisher(AppOffersModel appOffersModel) {
		this.appOffersModel = appOffersModel;
	}

	public AppOffersModel getAppOffersModel() {
		return appOffersModel;
	}

	private void log(String what) {
		System.out.println("Bee7 Publisher " + what);
	}

	public void onVideoStartEvent(String offerId) {
		log("video start " + offerId);
	}

	public void onVideoFailedEvent(String offerId, String error) {
		log("video failed " + offerId + ": " + error);
	}

	public void onVideoReplayEvent(String offerId) {
		log("video replay " + offerId);
	}

	public void onVideoMuteEvent(String offerId, boolean mute) {
		log("video mute " + offerId + " " + mute);
	}

	public void onVideoPrequalificationWatched(String offerId, int percent, int reward) {
		log("video watched " + offerId + " " + percent + "% reward " + reward);
	}
}

package com.ixtenix.talkingfriends.ad.postitial;

/**
 * Lets the app decide when a postitial may be shown, and tells it when one was retrieved or shown.
 */
public interface PostitialCallback {

	boolean canShowPostitial();

	void postitialShown();

	void postitialRetrieved();
}

package com.ixtenix.talkingfriends.gui.view.wardrobe.offers;

/**
 * The actions of the offer wall's screen.
 */
public enum WardrobeAction {
	/** Enters the screen. */
	FORWARD,
	BACK,
	CLOSE,
	/** An offer was tapped; the offer goes with it. */
	OFFER_CLICK
}

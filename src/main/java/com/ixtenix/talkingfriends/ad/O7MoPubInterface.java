package com.ixtenix.talkingfriends.ad;

/**
 * Settings the ad manager hands to the MoPub views.
 */
public class O7MoPubInterface {
	/** Whether a MoPub banner is scaled to the banner's height. */
	public static boolean fitHeight;
}

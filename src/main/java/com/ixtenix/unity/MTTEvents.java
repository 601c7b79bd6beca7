/*
 * Names two int event codes, 0 and 1, as constants with no other behaviour.
 */
package com.ixtenix.unity;

public class MTTEvents {
	public static final int UNDER_SPLASH_AND_RESUME = 0;
	public static final int MAIN_ACTIVITY_ON_SAVED_INSTANCE_STATE = 1;
}

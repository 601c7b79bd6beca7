/*
 * Names six distinct negative int identifiers as constants, with no state or behaviour.
 */
package com.ixtenix.unity;

public final class CommonSoftViews {
	public static final int GRID = -3;
	public static final int NEWS = -2;
	public static final int OFFERS = -4;
	public static final int VG = -5;
	public static final int YOUTUBE_LOGIN = -6;
	public static final int O7_INTERSTITIAL = -7;
}

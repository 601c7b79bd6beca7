/* Stand-in for the Google Mobile Ads banner size: it only names the two sizes the game asks for. */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();
	public static final AdSize LEADERBOARD = new AdSize();

	private AdSize() {
	}
}

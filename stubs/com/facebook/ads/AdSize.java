/* Stand-in for the Facebook Audience Network banner size: it only names the two heights the game asks for. */
package com.facebook.ads;

public final class AdSize {

	public static final AdSize BANNER_HEIGHT_50 = new AdSize();
	public static final AdSize BANNER_HEIGHT_90 = new AdSize();

	private AdSize() {
	}
}

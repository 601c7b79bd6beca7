/* Stand-in for the AppLovin SDK's ad sizes; only the interstitial size is used. */
package com.applovin.sdk;

public final class AppLovinAdSize {

	public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize("INTER");

	private final String label;

	private AppLovinAdSize(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}

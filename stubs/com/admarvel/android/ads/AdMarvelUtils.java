/* Stand-in for the AdMarvel SDK's utilities: logging switch and the network and error enums. */
package com.admarvel.android.ads;

public class AdMarvelUtils {

	public enum ErrorReason {
		NO_AD_FOUND,
		NO_BANNER_FOUND
	}

	public enum SDKAdNetwork {
		ADMARVEL
	}

	public static void enableLogging(boolean enable) {
	}
}

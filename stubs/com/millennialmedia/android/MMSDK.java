/* Stand-in for the Millennial Media SDK's entry point: the log level is ignored and banners get one fixed view id. */
package com.millennialmedia.android;

public final class MMSDK {

	private static final int DEFAULT_AD_ID = 0x4d4d0001;

	private MMSDK() {
	}

	public static void setLogLevel(int level) {
	}

	public static int getDefaultAdId() {
		return DEFAULT_AD_ID;
	}
}

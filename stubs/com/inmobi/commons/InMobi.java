/* Stand-in for the InMobi SDK's entry point: setting the log level and initialising do nothing, as no ad is loaded. */
package com.inmobi.commons;

import android.content.Context;

public final class InMobi {

	public enum LOG_LEVEL {
		NONE, DEBUG
	}

	private InMobi() {
	}

	public static void setLogLevel(LOG_LEVEL level) {
	}

	public static void initialize(Context context, String appId) {
	}
}

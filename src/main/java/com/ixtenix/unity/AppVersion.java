package com.ixtenix.unity;

import com.ixtenix.bubbleshooterbattle.BuildConfig;

public class AppVersion {
	/** True for a release candidate build: debug options and the crash mailer stay off. */
	public static final boolean RC = BuildConfig.RC;
}

package com.ixtenix.funnetworks.util;

import java.util.Locale;

public class UserIdConverter {

	/** The advertising id as the server takes it: lower case, without dashes. */
	public static String convert(String advertisingId) {
		return advertisingId.replace("-", "").toLowerCase(Locale.US);
	}
}

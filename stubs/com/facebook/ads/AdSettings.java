/* Stand-in for the Facebook Audience Network settings: test devices are accepted and ignored, as no ad is loaded. */
package com.facebook.ads;

public class AdSettings {

	public static void addTestDevice(String deviceIdHash) {
	}
}

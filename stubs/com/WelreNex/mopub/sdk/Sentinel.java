/* Stand-in for the mopub-based SDK's sentinel, which the activities keep a static instance of: it holds nothing. */
package com.WelreNex.mopub.sdk;

public class Sentinel {

	public Sentinel() {
	}
}

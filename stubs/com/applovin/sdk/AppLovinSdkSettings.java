/* Stand-in for the AppLovin SDK's settings: the logging switch does nothing. */
package com.applovin.sdk;

public class AppLovinSdkSettings {

	public void setVerboseLogging(boolean verbose) {
	}
}

/* Stand-in for the NativeX SDK's ad event kinds, as reported to the ad event listeners. */
package com.nativex.monetization.enums;

public enum AdEvent {
	FETCHED,
	NO_AD,
	BEFORE_DISPLAY,
	DISMISSED,
	ERROR,
	ALREADY_FETCHED,
	USER_NAVIGATES_OUT_OF_APP
}

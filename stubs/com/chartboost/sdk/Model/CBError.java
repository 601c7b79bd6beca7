/* Stand-in for the Chartboost SDK's error kinds: the stand-in only ever reports NO_AD_FOUND. */
package com.chartboost.sdk.Model;

public class CBError {

	public enum CBImpressionError {
		NO_AD_FOUND
	}

	public enum CBClickError {
	}
}

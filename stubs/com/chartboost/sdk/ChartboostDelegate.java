/* Stand-in for the Chartboost SDK's delegate: every callback does nothing by default. */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * All callbacks default to doing nothing; both should-checks default to true.
 */
public abstract class ChartboostDelegate {

	public void didCacheInterstitial(String location) {
	}

	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
	}

	public void didCloseInterstitial(String location) {
	}

	public void didClickInterstitial(String location) {
	}

	public boolean shouldDisplayInterstitial(String location) {
		return true;
	}

	public boolean shouldRequestInterstitial(String location) {
		return true;
	}

	public void didDismissInterstitial(String location) {
	}
}

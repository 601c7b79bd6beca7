/* Stand-in for the AdMarvel SDK's reward listener; the stand-in SDK never calls it. */
package com.admarvel.android.ads;

public interface AdMarvelRewardListener {
	void onReward(AdMarvelReward reward);
}

package com.ixtenix.talkingfriends.ad;

/**
 * A banner ad network in the ad manager's rotation. Providers sort by their active weight.
 */
public interface AdProvider extends Comparable<AdProvider> {
	void setWeightDelta(float delta);

	void setWeight(float weight);

	float getWeight();

	void spendShowQuota();

	boolean isShowQuotaSpent();

	void resetShowQuota();

	void onResume();

	void setup();

	void adFailed();

	void onShow();

	void onHide(AdProvider next);

	int getWidth();

	int getHeight();

	boolean useAdLabelMargin();

	boolean invalidateOnPause();

	String getName();

	String getName(int index);

	String getGridName();

	void markStartLoading();

	void markLoadedOK();

	void markLoadFailed();

	boolean isOffLine();

	boolean isEnabled();

	void setIndex(int index);

	long getLastLoadTime();

	/** Loads an ad, blocking; true when one is ready to show. */
	boolean requestFreshAd();
}

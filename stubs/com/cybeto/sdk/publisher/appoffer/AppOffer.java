/* Stand-in for the Bee7 SDK's app offer: what the game wall reads of an offered game. */
package com.cybeto.sdk.publisher.appoffer;

import java.net.URL;

public interface AppOffer {

	/** The icon sizes an offer has URLs for. */
	enum IconUrlSize {
		SMALL, LARGE
	}

	String getId();

	long getCampaignId();

	String getLocalizedName();

	String getVideoUrl();

	String getCreativeUrl();

	int getVideoReward();

	URL getIconUrl(IconUrlSize size);
}

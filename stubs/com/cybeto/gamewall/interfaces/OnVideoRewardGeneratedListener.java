/* Stand-in for the Bee7 game wall's video reward listener: told the offer whose video earned a reward. */
package com.cybeto.gamewall.interfaces;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

public interface OnVideoRewardGeneratedListener {

	void onVideoRewardGenerated(AppOffer offer);
}

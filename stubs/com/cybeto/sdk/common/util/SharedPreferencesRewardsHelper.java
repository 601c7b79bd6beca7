/*
 * Stand-in for the Bee7 SDK's record of video rewards: reads from the "bee7RewardsConf"
 * preferences how many rewards an offer's campaign gave today (the missing back end counts them
 * there under "<offer id>_<campaign id>_<yyyyMMdd>"), against the max a day.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SharedPreferencesRewardsHelper {

	private final SharedPreferences prefs;
	private final int maxDailyRewardFreq;

	public SharedPreferencesRewardsHelper(Context context, int maxDailyRewardFreq) {
		prefs = context.getSharedPreferences("bee7RewardsConf", 0);
		this.maxDailyRewardFreq = maxDailyRewardFreq;
	}

	public boolean hasBeenRewardAlreadyGiven(String offerId, long campaignId) {
		String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		int given = prefs.getInt(offerId + "_" + campaignId + "_" + day, 0);
		return given > 0 && given >= maxDailyRewardFreq;
	}
}

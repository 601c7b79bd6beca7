package com.ixtenix.bubbleshooterbattle.purchases;

import android.app.Activity;
import android.util.Pair;

import com.adjust.sdk.Adjust;
import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.unity.purchases.PurchaseManagerWrapper;
import com.ixtenix.unity.social.Facebook;
import com.ixtenix.unity.store.settings.BaseStoreSettings;

/**
 * Adapts the shared purchase wrapper to this game: settings and the Facebook helper come from the
 * hosting activity, and each logged purchase goes to Adjust as revenue. Both lookups cast the
 * activity, so it must be a BubbleBattleNativeActivity or they throw ClassCastException.
 */
public class BBPurchaseManager extends PurchaseManagerWrapper {

	public BBPurchaseManager(Activity activity) {
		super(activity);
	}

	@Override
	public BaseStoreSettings getSettings() {
		return ((BubbleBattleNativeActivity) activity).getSettings();
	}

	@Override
	public Facebook getFacebook() {
		return ((BubbleBattleNativeActivity) activity).getFacebook();
	}

	@Override
	public void logPurchase(Pair<Float, String> event) {
		// Only the float amount is sent, scaled by 100, so 0.99 becomes 99.0; the string half of
		// the pair is ignored.
		Adjust.trackRevenue(event.first * 100f);
	}
}

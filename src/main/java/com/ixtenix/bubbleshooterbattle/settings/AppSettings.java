/*
 * Store settings for Google Play builds. Push is allowed only when the device can open a market
 * details link for this package, purchases go through a GooglePlayPurchaseManager built with the
 * key field, and analytics dimension slots come from a fixed table.
 */
package com.ixtenix.bubbleshooterbattle.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.googleplay.GooglePlayPurchaseManager;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.unity.store.settings.BaseStoreSettings;

public class AppSettings extends BaseStoreSettings {

	static public String BASE64_PUBLIC_KEY_NEW = "YOUR_BASE64_PUBLIC_KEY";
	
	@Override
	public boolean allowPush(Context context) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse("market://details?id=" + context.getPackageName()));
		// Flags 0 ask for every matching activity; an empty list means nothing can open the link,
		// so push is refused.
		return !context.getPackageManager().queryIntentActivities(goToMarket, 0).isEmpty();
	}

	@Override
	public PurchaseManager getPurchaseManager(Activity activity) {
		// A new manager is built on every call, with the shared EventBus and the two boolean
		// options fixed here.
		return new GooglePlayPurchaseManager(activity, EventBus.getInstance(), BASE64_PUBLIC_KEY_NEW, false, true);
	}
	
	@Override
	public int getGADimensionIndex(int dev) {	
		int[] ga_dimension_index = {   
			1,
			2,
			3,
			4,
			6,
			55,
			56,
		};
		// Valid dev values are 0 to 6; dev 4 returns 6, and any value outside that range throws
		// ArrayIndexOutOfBoundsException.
		return ga_dimension_index[dev];
	}
}

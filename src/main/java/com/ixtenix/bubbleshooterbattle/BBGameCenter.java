package com.ixtenix.bubbleshooterbattle;

import android.app.Activity;

import com.ixtenix.unity.UnityGameCenter;
import com.ixtenix.unity.store.settings.BaseStoreSettings;

/**
 * The game's game center, with the game activity's store settings.
 */
public class BBGameCenter extends UnityGameCenter {

	public BBGameCenter(Activity activity) {
		super(activity);
	}

	@Override
	public BaseStoreSettings getStoreSettings() {
		return ((BubbleBattleNativeActivity) activity).getSettings();
	}
}

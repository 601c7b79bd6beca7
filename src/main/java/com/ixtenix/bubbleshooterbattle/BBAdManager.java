package com.ixtenix.bubbleshooterbattle;

import com.ixtenix.unity.UnityHelper;
import com.ixtenix.unity.ads.UnityAdManager;
import com.ixtenix.unity.ads.UnityAdManagerCallback;

/**
 * The game's ad manager.
 */
public class BBAdManager extends UnityAdManager {

	public BBAdManager(UnityHelper activity) {
		super(activity);
	}

	/** The game's ids at the ad networks would be set here; none is known, so every network stays off. */
	@Override
	public void onAppIdsSetup() {
	}

	@Override
	public UnityAdManagerCallback getAdManagerCallbackCustomImpl() {
		return new BBAdManagerCallback(activity, this);
	}
}

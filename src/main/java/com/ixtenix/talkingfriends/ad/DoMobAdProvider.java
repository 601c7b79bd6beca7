/*
 * Disabled banner provider: isEnabled always returns false, setup does nothing, it has no view,
 * and requestFreshAd always reports no ad; the constructor ignores adType.
 */
package com.ixtenix.talkingfriends.ad;

import android.view.View;

public class DoMobAdProvider extends AdProviderBase {

	private static final String TAG = DoMobAdProvider.class.getName();

	static final int ADTYPE_ORDINARY = 0;

	public DoMobAdProvider(AdManager adManager, int width, int adType) {
		super(adManager, width);
		this.name = "domob";
	}

	
	@Override
	public boolean isEnabled() {
		return false;
	}
	
	@Override
	public void setup() {
	}

	@Override
	protected View getAdView() {
		return null;
	}

	@Override
	public boolean requestFreshAd() {
		return false;
	}

}

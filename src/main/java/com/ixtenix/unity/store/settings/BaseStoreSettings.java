package com.ixtenix.unity.store.settings;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.game.DummyGameCenter;
import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.dummy.DummyPurchaseManager;

/**
 * Defaults for a store with dummy billing and game center, offers on, push and game center off.
 * Subclasses override what their store supports.
 */
public abstract class BaseStoreSettings {
	
	/**
	 * @return grid string or an empty string
	 */
	public String getMarketSpecificGridString() {
		// An empty string means there is no market-specific grid.
		return "";
	}
	
	/**
	 * @param activity
	 * @return PurchaseManager instance
	 */
	public PurchaseManager getPurchaseManager(Activity activity) {
		return new DummyPurchaseManager();
	}
	
	public boolean useOffers() {
		return true;
	}
	
	public boolean allowPush(Context context) {
		return false;
	}

	/**
	 * @param activity
	 * @return GameCenter instance
	 */
	public GameCenter getGameCenter(Activity activity) {
		return new DummyGameCenter();
	}
	
	public boolean useGameCenter() {
		return false;
	}
	
	/**
	 * Get GA dimension value.
	 */
	public abstract int getGADimensionIndex(int index);

}

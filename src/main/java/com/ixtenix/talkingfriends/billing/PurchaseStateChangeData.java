/*
 * Carries one purchase result, immutable once built, to the listeners of event -202.
 * GooglePlayPurchaseManager leaves orderId and token null when it reports a cancel or an error.
 */
package com.ixtenix.talkingfriends.billing;

/**
 * The data of event -202: a purchase that was made, restored, cancelled or failed.
 */
public class PurchaseStateChangeData {
	public final PurchaseManager.PurchaseState state;
	public final String productId;
	public final String orderId;
	public final String token;
	public final String developerPayload;
	/**
	 * True when the purchase came from the owned-items list that checkBillingSupported restores,
	 * false for a new buy.
	 */
	public final boolean restored;

	public PurchaseStateChangeData(PurchaseManager.PurchaseState state, String productId, String orderId, String token,
			String developerPayload, boolean restored) {
		this.state = state;
		this.productId = productId;
		this.orderId = orderId;
		this.token = token;
		this.developerPayload = developerPayload;
		this.restored = restored;
	}
}

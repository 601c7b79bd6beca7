/* Stand-in for the Vungle SDK's ad settings; it only keeps the values it is given. */
package com.vungle.publisher;

public class AdConfig {

	private boolean incentivized;
	private String incentivizedUserId;

	public void setIncentivized(boolean incentivized) {
		this.incentivized = incentivized;
	}

	public void setIncentivizedUserId(String userId) {
		this.incentivizedUserId = userId;
	}
}

package com.ixtenix.talkingfriends.ad;

/**
 * The device's advertising id, whether the user limits ad tracking, and whether the id may be sent.
 */
public class O7AdInfo {
	public String ID;
	public boolean isLAT;
	public boolean canUse = true;

	@Override
	public String toString() {
		return "O7AdInfo [ID=" + ID + ", isLAT=" + isLAT + ", canUse=" + canUse + "]";
	}
}

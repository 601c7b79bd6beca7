/* Stand-in for the AdMob extras that carry request flags; no ad is requested, so the flags are not kept. */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NetworkExtras;

public final class AdMobExtras implements NetworkExtras {

	public AdMobExtras(Bundle extras) {
	}
}

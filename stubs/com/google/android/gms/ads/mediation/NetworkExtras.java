/* Stand-in for the Google Mobile Ads network extras type that an ad request carries. */
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}

/* Stand-in for the AdMarvel SDK's received ad; none is ever delivered. */
package com.admarvel.android.ads;

public class AdMarvelAd {
}

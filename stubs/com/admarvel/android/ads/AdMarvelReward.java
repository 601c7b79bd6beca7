/* Stand-in for the AdMarvel SDK's reward; none is ever granted. */
package com.admarvel.android.ads;

public class AdMarvelReward {
}

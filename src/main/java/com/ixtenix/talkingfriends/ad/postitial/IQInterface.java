/*
 * Declares listener interfaces that extend MoPub's interstitial and banner listeners with two
 * extra callbacks, one reporting a played video by its id and one closing a postitial session.
 */
package com.ixtenix.talkingfriends.ad.postitial;

import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public class IQInterface {

	public static interface InterstitialAdListener extends MoPubInterstitial.InterstitialAdListener {   	
		public void onVideoPlayed(String videoId);
		public void onClosePostitialSession(MoPubInterstitial interstitial);
	}
	
	public static interface BannerAdListener extends MoPubView.BannerAdListener {
		public void onVideoPlayed(String videoId);
		public void onClosePostitialSession(MoPubView moPubView);
	}
}

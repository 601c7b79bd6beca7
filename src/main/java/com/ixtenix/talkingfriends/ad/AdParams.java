/*
 * Holds the game's ids for each ad network as public static String fields, grouped in nested
 * classes with one class per network. No field is final, so the game assigns whichever ids it has
 * at runtime, and providers read them as, for example, AdParams.W3i.appID, with no instance
 * involved. Every field starts null except LeadBolt's two positions.
 */
package com.ixtenix.talkingfriends.ad;

/**
 * The ids of the game at each ad network. A null id leaves that network (or that use of it) off;
 * the game sets the ids it has when ads are first enabled. Placement names are the game's own.
 */
public interface AdParams {
	/**
	 * Classes declared inside an interface are implicitly public and static, so each of these is
	 * reachable from any package without an enclosing object.
	 */
	class AdMarvel {
		public static String partnerId;
		public static String testPartnerId;
		public static String bannerSiteId;
		public static String bannerSiteIdTablet;
		public static String testBannerSiteId;
		public static String interstitialSiteId;
		public static String interstitialSiteIdTablet;
		public static String testInterstitialSiteId;
		public static String rewardedVideoSiteId;
		public static String testRewardedVideoSiteId;
	}

	class AdMob {
		public static String licenceKey;
		public static String interstitialLicenceKey;
		public static String adXBannerID;
		public static String adXInterstitialID;
		public static String adMobBannerMediationID;
		/**
		 * Seven of the classes have a field named adMobO7BannerMediationID. Each is separate
		 * static state, so assigning one leaves the others as they were.
		 */
		public static String adMobO7BannerMediationID;
	}

	class Applifier {
		public static String appID;
	}

	class ChartBoost {
		public static String appID;
		public static String appSignature;
		public static String testAppID;
		public static String testAppSignature;
	}

	class DoMob {
		public static String banner728ID;
		public static String adMobO7BannerMediationID;
	}

	class FBAds {
		public static String bannerID;
		public static String banner728x90ID;
		public static String interstitialID;
		public static String interstitial728x90ID;
		public static String adMobO7BannerMediationID;
	}

	class InMobi {
		public static String licenceKey;
		public static String interstitialKey;
		public static String adMobO7BannerMediationID;
	}

	class LeadBolt {
		public static String appID;
		public static String testAppID;
		/**
		 * These two positions have default values, so unlike every other field here they are
		 * non-null even when the game never assigns them.
		 */
		public static String interstitialPosition = "interstitial";
		public static String videoPosition = "video";
	}

	class Manage {
		public static String interstitialId;
		public static String testInterstitialId;
	}

	class MillennialMedia {
		public static String licenceKey;
		public static String licenceKeyPremium;
		public static String interstitialID;
		public static String interstitialIDPremium;
		public static String adMobO7BannerMediationID;
	}

	class MoPub {
		public static String bannerUnitID;
		public static String bannerUnit728x90ID;
		public static String testBannerUnitID;
		public static String testBannerUnit728x90ID;
		public static String interstitialUnitID;
		public static String interstitialUnit768x1024ID;
		public static String testInterstitialUnitID;
		public static String testInterstitialUnit768x1024ID;
		public static String interstitialVideoUnitID;
		public static String interstitialVideoUnit768x1024ID;
		public static String testInterstitialVideoUnitID;
		public static String testInterstitialVideoUnit768x1024ID;
		public static String interstitialMopubFirstUnitID;
		public static String interstitialMopubFirstUnit768x1024ID;
		public static String premInterstitialUnitID;
		public static String testPremInterstitialUnitID;
		public static String adMobO7BannerMediationID;
	}

	class SmartMad {
		public static String appID;
		public static String bannerID;
		public static String interstitialID;
	}

	class TNKFactory {
		public static String pid;
		public static String testPid;
		public static String testAppPackage;
	}

	class Tapjoy {
		public static String appID;
		public static String secret;
	}

	class Torroza {
		public static String DCN;
		public static String headerPosition;
		public static String headerRTBPosition;
		public static String headerTabletPosition;
		public static String headerTabletRTBPosition;
		public static String interstitialPosition;
		public static String interstitialRTBPosition;
		public static String adMobO7BannerMediationID;
	}

	class Vungle {
		public static String appID;
		public static String testAppID;
	}

	class W3i {
		/**
		 * W3iSessionManager reads this in update(). While it is null, no NativeX session is
		 * created, however many callers have enabled the manager and whether or not the app is
		 * resumed. Setting it later takes effect at the next enable, disable, pause or resume.
		 */
		public static String appID;
	}
}

package com.ixtenix.unity.o7interstitial;

/**
 * An O7 interstitial as the server describes it, for the engine's channel.
 */
public class O7InterstitialData {
	public String fullScreenNewsHtmlUrl;
	public String appId;
	public String closeUrl;
	public String newsContainerSha1;
	public String channelId;
}

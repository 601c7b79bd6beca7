/* Stand-in for MRAID SourceKit's listener for an interstitial's load, show and hide. */
package o7.org.torroza.sourcekit.mraid;

public interface MRAIDInterstitialListener {

	void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial, String url);

	void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial);

	void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial);
}

/*
 * Interstitial slot that disables itself on construction and never fetches, loads or shows an ad,
 * always reporting none. newInstance makes another disabled copy bound to the same Interstitial.
 */
package com.ixtenix.talkingfriends.ad;

public class DoMobInterstitial extends Interstitial.BaseAd {

    private static final String TAG = DoMobInterstitial.class.getName();

    private Interstitial interstitial;

    public DoMobInterstitial(Interstitial interstitial) {
        // BaseAd is an inner class of Interstitial, so its constructor must be called through the
        // enclosing instance.
        interstitial.super();
        this.interstitial = interstitial;
        disable();
    }

    @Override
    public DoMobInterstitial newInstance() {
        return new DoMobInterstitial(this.interstitial);
    }

    @Override
    public void fetchAd() {
    }

    @Override
    public boolean showAd() {
    	return false;
    }
    
    @Override
    public void loadAd(final int index) {
    }

	@Override
	public boolean haveAd() {
		return false;
	}

}

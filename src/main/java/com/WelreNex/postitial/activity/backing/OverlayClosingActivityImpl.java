/*
 * An overlay-closing activity that answers the hooks of OverlayClosingActivityBase from the same
 * ActivityConfig lookup, but reads the overlay listeners and overlay factories. Unlike the viewing
 * activity, it returns null listeners when the ads or config is missing, and it adds no display of
 * its own.
 */
package com.WelreNex.postitial.activity.backing;

import com.WelreNex.mopub.sdk.ActivityConfig;
import com.WelreNex.mopub.sdk.ActivityListener;
import com.WelreNex.mopub.sdk.DisplayFactory;
import com.WelreNex.mopub.sdk.FactoryException;
import com.WelreNex.mopub.sdk.ItemSet;
import com.WelreNex.mopub.sdk.OverlayClosingActivityBase;
import com.WelreNex.mopub.sdk.Sentinel;
import com.WelreNex.postitial.Postitial;
import com.WelreNex.postitial.PostitialAds;

import java.util.Set;

public class OverlayClosingActivityImpl extends OverlayClosingActivityBase {

	@SuppressWarnings("unused")
	private static final Sentinel sentinel = new Sentinel();
	
	/**
	 * Returns null when either lookup step fails, so the base class may receive null here.
	 */
	@Override
	protected final ActivityListener getPrimaryListener() {
		PostitialAds ads = Postitial.getPostitialAds(this);

		if (ads == null) {
			return null;
		}
		
		ActivityConfig config = ads.getActivityConfig();
		
		if (config == null) {
			return null;
		}
		
		return config.primaryListener;
	}

	@Override
	protected final Set getListeners() {
		PostitialAds ads = Postitial.getPostitialAds(this);
		if (ads != null) {
			ActivityConfig config = ads.getActivityConfig();
			if (config != null) {
				// Hands back the config's own set as returned, with the primary listener not added
				// to it.
				return config.getOverlayListeners();
			}
		}
		// Null rather than an empty set when the ads or config is missing.
		return null;
	}

	@Override
	protected final Set getDisplays() {
		final PostitialAds ads = Postitial.getPostitialAds(this);
		final Set res = new ItemSet();
		
		if (ads != null) {
			final ActivityConfig config = ads.getActivityConfig();
			if (config != null) {
				final Set factories = config.getOverlayFactories();
				// Factories that throw are skipped, so with no ads, no config or only failing
				// factories the returned set is empty.
				for(final DisplayFactory factory : (Set<DisplayFactory>) factories) {
					try {
						res.add(factory.create(this));
					} catch (final FactoryException e) {
						// factories that fail are skipped
					}
				}
			}
		}
		return res;
	}
}

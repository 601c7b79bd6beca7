package com.ixtenix.talkingfriends.offers;

import android.app.Activity;

import com.ixtenix.talkingfriends.ad.AdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The offer wall's networks (TNK Factory, Tapjoy, W3i): made again on every grid update, asked
 * for earned points on resume, and listed together to the wall's listener.
 */
public class Offers {

	/** What the app tells the offer wall. */
	public interface OffersCallback {
		/** The offers' points are divided by this to get the app's coins. Never 0. */
		int offersPointsDivisor();
	}

	private static final OffersCallback defaultCallback = new OffersCallback() {
		@Override
		public int offersPointsDivisor() {
			return 1;
		}
	};

	private static volatile List<OfferProvider> providers = Collections.emptyList();
	private static volatile OfferProvider.OfferListener listener;

	/** Replaces the networks with new ones for the activity and preloads their offers. */
	public static void init(Activity activity) {
		for (OfferProvider provider : providers) {
			try {
				provider.finish();
			} catch (Exception e) {
				// the old provider is dropped anyway
			}
		}
		List<OfferProvider> created = new ArrayList<OfferProvider>();
		if (AdManager.getAdManagerCallback() == null || AdManager.getAdManagerCallback().useOffers()) {
			created.add(new TNKOffers());
			created.add(new TapjoyOffers());
			try {
				created.add(new W3iOffers());
			} catch (RuntimeException e) {
				// no W3i session manager: W3i is left out
			}
		}
		for (OfferProvider provider : created) {
			provider.main = activity;
			provider.setMinPoints(1);
		}
		final List<OfferProvider> current = Collections.unmodifiableList(created);
		providers = current;
		new Thread("OffersPreload") {
			@Override
			public void run() {
				for (OfferProvider provider : current) {
					if (provider.canPreload) {
						try {
							provider.loadOffers();
						} catch (Exception e) {
							// listed again when the wall opens
						}
					}
				}
			}
		}.start();
	}

	/** Asks every network, in the background, for the points earned while the app was away. */
	public static void onResume() {
		final List<OfferProvider> current = providers;
		new Thread("OffersCheckRewards") {
			@Override
			public void run() {
				for (OfferProvider provider : current) {
					try {
						provider.checkRewards();
					} catch (Exception e) {
						// asked again on the next resume
					}
				}
			}
		}.start();
	}

	/** Lists the offers of all the networks to the listener. Blocking. */
	public static void startUI() {
		OfferProvider.OfferListener current = listener;
		if (current == null) {
			return;
		}
		current.startOffersLoading();
		List<OfferProvider.Offer> all = new ArrayList<OfferProvider.Offer>();
		for (OfferProvider provider : providers) {
			try {
				for (OfferProvider.Offer offer : provider.loadOffers()) {
					offer.provider = provider;
					all.add(offer);
				}
			} catch (Exception e) {
				// the network's offers are left out
			}
		}
		current.offersLoaded(all);
	}

	public static void setOfferListener(OfferProvider.OfferListener offerListener) {
		listener = offerListener;
	}

	/** Starts the offer through the network that listed it. */
	public static void startOffer(OfferProvider.Offer offer) {
		if (offer != null && offer.provider != null) {
			offer.provider.startOffer(offer);
		}
	}

	/** The points of the offer as shown: divided by the divisor when its network uses it. */
	public static int getShownPoints(OfferProvider.Offer offer) {
		if (offer.provider != null && !offer.provider.usePointsDivisor()) {
			return offer.points;
		}
		return offer.points / getOffersCallback().offersPointsDivisor();
	}

	public static OffersCallback getOffersCallback() {
		return defaultCallback;
	}
}

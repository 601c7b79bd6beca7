package com.ixtenix.talkingfriends.offers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

/**
 * A network of the offer wall: it lists offers (cached in the preferences for CACHING_TIME),
 * starts them and reports the points the user earned with them. The points of most networks are
 * credited on the game's server ("O7 points"), read and spent there.
 */
public abstract class OfferProvider {

	private static final String CACHE_PREFERENCES = "offersCache";

	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	protected String providerID;
	/** Whether the offers may be fetched (and cached) in the background before the wall opens. */
	protected boolean canPreload;
	/** Fewer points than this are not given to the user (left to add up). */
	protected int minPoints;
	/** How long fetched offers stay valid, in ms; 0 keeps no cache. */
	protected long CACHING_TIME = 10 * 60 * 1000L;
	protected Activity main;

	/** Adds the offers of the network to the list. Blocking, called off the UI thread. */
	protected abstract void getOffers(String country, List<Offer> offers);

	/** Starts the offer the user tapped. */
	public void startOffer(Offer offer) {
		Analytics.logEvent("offers_offerStarted", "provider", providerID);
	}

	/** The offers as text for the cache; null when they cannot be written. */
	protected String serialise(List<Offer> offers) {
		try {
			return mapper.writeValueAsString(offers);
		} catch (IOException e) {
			return null;
		}
	}

	/** The offers from the cache's text; null when it cannot be read. */
	protected List<Offer> deserialise(String data) {
		try {
			return mapper.readValue(data, new TypeReference<List<Offer>>() {
			});
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The offers of the cache while it is valid, else fetched now (and cached when there are any).
	 * Blocking.
	 */
	List<Offer> loadOffers() {
		SharedPreferences prefs = main.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		long age = now - prefs.getLong(providerID + "_time", 0);
		if (CACHING_TIME > 0 && age >= 0 && age < CACHING_TIME) {
			String data = prefs.getString(providerID + "_offers", null);
			List<Offer> offers = data != null ? deserialise(data) : null;
			if (offers != null) {
				return offers;
			}
		}
		List<Offer> offers = new ArrayList<Offer>();
		getOffers(getCountryCode(), offers);
		if (CACHING_TIME > 0 && !offers.isEmpty()) {
			String data = serialise(offers);
			if (data != null) {
				prefs.edit().putString(providerID + "_offers", data).putLong(providerID + "_time", now).commit();
			}
		}
		return offers;
	}

	/** Forgets the cached offers, so the next listing fetches them again. */
	protected void clearCache() {
		if (main == null) {
			return;
		}
		main.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE).edit()
				.remove(providerID + "_offers").remove(providerID + "_time").commit();
	}

	/** Whether the offers' points are shown divided by the offers' points divisor. */
	public boolean usePointsDivisor() {
		return true;
	}

	/** The points the user has earned and not yet spent. */
	protected int getPoints() {
		return getO7Points(getProviderID(), getUserID());
	}

	/** Takes the points, given to the user, off the network's balance. */
	public void spendPoints(int points) {
		spendO7Points(points, providerID, getUserID());
		clearCache();
	}

	/** Hands the points earned, if any, to the ad manager's callback. Blocking. */
	void checkRewards() {
		int points = getPoints();
		if (points > 0) {
			AdManager.getAdManagerCallback().gotPoints(this, points);
		}
	}

	public void setMinPoints(int minPoints) {
		this.minPoints = minPoints;
	}

	public int getMinPoints() {
		return minPoints;
	}

	public String getProviderID() {
		return providerID;
	}

	/** Called when the provider is replaced. */
	public void finish() {
	}

	protected String getUserID() {
		return Util.getUniqueUserID(main);
	}

	/** The country the server sees the client in, else the one of the locale. */
	protected String getCountryCode() {
		String code = FunNetworks.getClientCountryCode(main);
		return code != null ? code : Locale.getDefault().getCountry();
	}

	protected boolean isPackageInstalled(String pkg) {
		return Util.isAppInstalled(main, pkg);
	}

	/** Whether the offer and clip networks run in test mode (a debug preference). */
	public static boolean isInTestMode() {
		if (AdManager.getAdManagerCallback() == null) {
			return false;
		}
		SharedPreferences prefs = AdManager.getAdManagerCallback().getPreferences();
		return prefs != null && prefs.getBoolean("offersInTestMode", false);
	}

	/** The O7 points of the user under the key, for this app; 0 when they cannot be read. */
	public static int getO7Points(String key, String uid) {
		return getO7Points(key, uid, null);
	}

	/** The O7 points of the user under the key, for the app appId; 0 when they cannot be read. */
	public static int getO7Points(String key, String uid, String appId) {
		try {
			JSONObject json = RESTClient.requestJson(getO7Url(key, "points", uid, appId), null, false,
					FunNetworks.getUserAgent());
			return json.optInt("points", 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Spends the amount of the user's O7 points under the key, for this app; true when done. */
	public static boolean spendO7Points(int amount, String key, String uid) {
		return spendO7Points(amount, key, uid, null);
	}

	/** Spends the amount of the user's O7 points under the key, for the app appId; true when done. */
	public static boolean spendO7Points(int amount, String key, String uid, String appId) {
		try {
			String answer = RESTClient.requestText(getO7Url(key, "spend", uid, appId), "amount=" + amount);
			return answer != null && answer.trim().equals("OK");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The signed URL of the O7 points' action: the parameters sorted, signed with a SHA-1 of
	 * "k=v&" for each followed by the secret, the signature sent as "s". A null appId is this
	 * app's package.
	 */
	private static String getO7Url(String key, String action, String uid, String appId) {
		Activity context = AdManager.getAdManagerCallback().getActivity();
		if (appId == null) {
			appId = context.getPackageName();
		}
		Uri.Builder urlBuilder = new Uri.Builder();
		urlBuilder.scheme("https").authority(FunNetworks.getApiHost(context))
				.path("rest/talkingFriends/v2/offers/" + key + "/" + action);
		Map<String, String> params = new TreeMap<String, String>();
		params.put("appId", appId);
		params.put("ts", "" + System.currentTimeMillis());
		params.put("uid", uid);
		StringBuilder signatureText = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			signatureText.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
			urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		signatureText.append("OFFERS_SIGNATURE_SECRET");
		urlBuilder.appendQueryParameter("s", Util.calculateHash(signatureText.toString()));
		return urlBuilder.build().toString();
	}

	/**
	 * An offer of a network. The public fields are what the cache keeps.
	 */
	public static class Offer {
		public String title;
		public String link;
		public String thumb;
		public String requiredAction;
		public int points;

		/** The provider that listed the offer and starts it; set by {@link Offers}. */
		transient OfferProvider provider;

		public Offer() {
		}

		public Offer setTitle(String title) {
			this.title = title;
			return this;
		}

		public Offer setLink(String link) {
			this.link = link;
			return this;
		}

		public Offer setThumb(String thumb) {
			this.thumb = thumb;
			return this;
		}

		public Offer setRequiredAction(String requiredAction) {
			this.requiredAction = requiredAction;
			return this;
		}

		public Offer setPoints(int points) {
			this.points = points;
			return this;
		}
	}

	/**
	 * Told when the offer wall's offers start loading and when they are there (on any thread).
	 */
	public interface OfferListener {
		void startOffersLoading();

		void offersLoaded(List<Offer> offers);
	}
}

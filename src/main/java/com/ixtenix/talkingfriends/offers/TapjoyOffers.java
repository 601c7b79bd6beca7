/*
 * Fetches offers from the Tapjoy web service and gathers earned points through the Tapjoy SDK.
 * getOffers sends a signed GET and turns the JSON reply into plain Offer items that open their
 * redirect link. Point collection is asynchronous: getPoints connects the SDK once per process,
 * reads the balance, spends it all and reports the amount through the ad manager callback. Because
 * points are already spent on collection, spendPoints only clears the cache and checkRewards just
 * triggers another collection.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.google.gson.Gson;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This is the {@link OfferProvider} for Tapjoy.
 */
public class TapjoyOffers extends OfferProvider {

	private static final String TAG = TapjoyOffers.class.getName();

	/**
	 * Static and guarded by the class lock, so the SDK connect runs at most once, whichever
	 * instance calls first.
	 */
	private static boolean isInitialised = false;

	public TapjoyOffers() {
		this.providerID = "tapjoy";
		this.canPreload = true;
	}
	
	@Override
    public void setMinPoints(int minPoints) {
		// Tapjoy always uses a minimum of 1 point.
		this.minPoints = 1;
	}

	@Override
	protected void getOffers(String country, final List<Offer> offers) {

		final O7AdInfo adInfo = AdManager.getAdInfo(main);
		if (!adInfo.canUse) {
			return;
		}

		HttpClient httpclient = new DefaultHttpClient();
		try {
			// Sorted keys give a stable query order. Most values are added as they are; only the
			// device fields below are URL-encoded.
			Map<String, String> params = new TreeMap<String, String>();
			params.put("json", "1");
			params.put("app_id", AdParams.Tapjoy.appID);
			if(adInfo.ID != null) {
				params.put("advertising_id", adInfo.ID);
			}
			else{
				params.put("udid", getUserID());
			}
			params.put("device_type", "android");
			params.put("platform", "android");
			params.put("country_code", getCountryCode());
			params.put("language_code", Locale.getDefault().getLanguage());
			params.put("library_version", "server");
			params.put("start", "0");
			params.put("max", "10");
			
			// Sent in seconds and also used in the verifier.
			long currentSeconds = System.currentTimeMillis() / 1000L;
			params.put("timestamp", "" + currentSeconds);

			if (Util.isWifiConnected(main)) {
				params.put("connection_type", "wifi");
			}

			// Get some device info for the params.
			params.put("device_manufacturer", URLEncoder.encode(Build.MANUFACTURER));
			params.put("device_name", URLEncoder.encode(Build.MODEL));
			params.put("os_version", URLEncoder.encode(Build.VERSION.RELEASE));
			params.put("sdk_type", "offers");
			DisplayMetrics metrics = main.getResources().getDisplayMetrics();
			if (metrics != null) {
				params.put("screen_density", URLEncoder.encode(metrics.densityDpi +""));
			}

			try {
				// The verifier is a SHA-256 of the app id, user id and timestamp joined with the secret.
				StringBuilder signatureTextBuilder = new StringBuilder();
				// The verifier uses only three values, joined with ":". For example, app id A,
				// user U and timestamp 1000 give "A:U:1000:" followed by the secret. The user key
				// follows whichever id was sent.
				String[] requiredParams = { "app_id",
						adInfo.ID != null ? "advertising_id" : "udid",
						"timestamp" };

				for (int i = 0; i < requiredParams.length; i++) {
					signatureTextBuilder.append(
							params.get(requiredParams[i])).append(
							":");
				}
				signatureTextBuilder.append(AdParams.Tapjoy.secret);

				MessageDigest md = MessageDigest
						.getInstance("SHA-256");
				md.update(signatureTextBuilder.toString().getBytes());
				params.put("verifier",
						Util.toHexString(md.digest()));
			} catch (NoSuchAlgorithmException err) {
				new StringBuilder().append(err);
			}

			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				query.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
			}
			// Removes the trailing "&". The map always holds entries, so the builder is never
			// empty here.
			query.setLength(query.length()-1);
			
			String req = "https://ws.tapjoyads.com/get_offers?" + query;
			new StringBuilder("req = ").append(req);
			HttpGet httpget = new HttpGet(req);

			HttpResponse response = httpclient.execute(httpget);
			StatusLine statusLine = response.getStatusLine();
			new StringBuilder("statusLine = ").append(statusLine);
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					try {
						String body = EntityUtils.toString(entity, "UTF-8");
						new StringBuilder("body = ").append(body);
						try {
							final Gson gson = new Gson();
							JSONResponse jsonResponse = gson.fromJson(body,
									JSONResponse.class);
							if (jsonResponse != null
									&& jsonResponse.OfferArray != null) {
								// A non-numeric Amount throws and is caught below, which skips the
								// remaining offers.
								for (JSONResponse.Offer jsonOffer : jsonResponse.OfferArray) {
									// Video offers are skipped.
									if (!jsonOffer.Type.equals("VideoOffer")) {
										int amount = Integer
												.parseInt(jsonOffer.Amount);
										// Integer division drops offers worth less than one
										// divided unit. With a divisor of 10, an amount of 25
										// gives 2 and is kept, while 5 gives 0 and is dropped. The
										// stored points stay as the raw amount.
										if (amount
												/ Offers.getOffersCallback()
														.offersPointsDivisor() > 0) {
											offers.add(new Offer().setTitle(jsonOffer.Name)
													.setLink(jsonOffer.RedirectURL).setThumb(jsonOffer.IconURL)
													.setPoints(amount));
										}
									}
								}
							}
						} catch (Exception err) {
							new StringBuilder().append(err);
						}
					} finally {
						entity.consumeContent();
					}
				}
			}
		} catch (IOException err) {
			new StringBuilder().append(err);
		} finally {
			// The client is shut down on every path, including failed requests.
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected int getPoints() {
		
		final O7AdInfo adInfo = AdManager.getAdInfo(main);
		if (!adInfo.canUse) {
			return 0;
		}
		
		synchronized (TapjoyOffers.class) {
			if (!isInitialised) {
				Hashtable<String, String> connectFlags = new Hashtable<String, String>();
				// Without an advertising id, the SDK is told to skip its advertising id check.
				if(adInfo.ID == null){
					connectFlags.put("disable_advertising_id_check", "true");
				}
				
				TapjoyConnect.enableLogging(AdManager
						.getAdManagerCallback().isInDebugMode());
				TapjoyConnect.requestTapjoyConnect(main
						.getApplicationContext(),
						AdParams.Tapjoy.appID, AdParams.Tapjoy.secret,
						connectFlags);
				isInitialised = true;
			}
		}
		final TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		tapjoy.getTapPoints(new TapjoyNotifier() {
			@Override
			public void getUpdatePoints(String currencyName, final int points) {
				// The whole balance is spent at once. The callback reports the balance read before
				// spending, not the pointTotal left afterwards.
				if(points >= getMinPoints()){
					TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
					tapjoy.spendTapPoints(points, new TapjoySpendPointsNotifier(){
						@Override
						public void getSpendPointsResponse(String currencyName, int pointTotal) {					
							AdManager.getAdManagerCallback().gotPoints(TapjoyOffers.this, points);	
						}
						@Override
						public void getSpendPointsResponseFailed(String error) {
							new StringBuilder("getSpendPointsResponseFailed; error = ").append(error);
						}				
					});
				}
			}

			@Override
			public void getUpdatePointsFailed(String error) {
				new StringBuilder("getUpdatePointsFailed; error = ").append(error);
			}
		});
		// Always returns 0, because points arrive later through gotPoints.
		return 0;
	}

	@Override
	public void spendPoints(int points) {
		// Nothing is spent here, because getPoints already spent the balance.
		clearCache();
	}

	/** 
	 * Checks whether any new points have been awarded by querying
	 * and spending the current Tapjoy points.
	 */
	@Override
	void checkRewards() {
		getPoints();
	}
	
	/**
	 * Opens the offer's link.
	 */
	@Override
	public void startOffer(Offer offer) {
	    // The offer opens on the calling thread; TNK's launch moves to a new thread instead.
	    super.startOffer(offer);
		Uri uri = Uri.parse(offer.link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		main.startActivity(intent);
	}

	/**
	 * Simple classes for deserialising the TapJoy JSON response string.
	 */
	private static class JSONResponse implements NonObfuscatable {
		String Message;
		Offer[] OfferArray;

		class Offer {
			String Name;
			String IconURL;
			String RedirectURL;
			String Type;
			String StoreID;
			String Cost;
			/**
			 * A string parsed into the offer's points value.
			 */
			String Amount;
			int Payout;
		}
	}

}

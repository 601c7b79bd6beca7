/*
 * Fetches app-install offers from a signed REST endpoint on the API host, keeps those that suit
 * the device, and opens a click-through link when the user starts one. getOffers builds the
 * request, signs it, parses the JSON with the shared mapper and fills the caller's list with
 * TNKOffer items. The same mapper turns cached offer lists to and from strings in serialise and
 * deserialise. startOffer moves the launch onto a new thread, and launchOffer then builds the
 * click URL from the same advertising or user id used in the request. In test mode, point queries
 * and spends use the test app package instead of the real one.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * This is the {@link OfferProvider} for TNK Factory.
 */
public class TNKOffers extends OfferProvider {

	private static final String TAG = TNKOffers.class.getName();

	/**
	 * One mapper is shared by the parsing and caching code. Unknown JSON fields are ignored, and a
	 * single object where a list is expected becomes a one-element list. Setters are not
	 * auto-detected, so public fields carry the data.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	static {
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
		mapper.configure(DeserializationConfig.Feature.AUTO_DETECT_SETTERS, false);
	}
	
	private String puid;
	private String urlPrefix;

	public TNKOffers() {
		this.providerID = "tnkfactory";
		this.canPreload = true;
	}

	@Override
	protected void getOffers(String country, List<Offer> offers) {

		final O7AdInfo adInfo = AdManager.getAdInfo(main);
		// With no usable ad info, the list is left unchanged and no request is made.
		if (!adInfo.canUse) {
			return;
		}

		try {
			HttpClient httpclient = new DefaultHttpClient();
			try {

				FunNetworks.getApiHost(main);
				final Uri.Builder urlBuilder = new Uri.Builder();
				urlBuilder.scheme("https").authority(FunNetworks.getApiHost(main))
						.path("rest/talkingFriends/v2/offers/tnkfactory/offers");

				// A TreeMap keeps the keys sorted, so the signature and the query use the same
				// order. With an advertising id the order is adid, appId, lc. Without one it is
				// appId, lc, uid.
				Map<String, String> params = new TreeMap<String, String>();
				if(adInfo.ID != null) {
					params.put("adid", adInfo.ID);
				}
				else{
					params.put("uid", getUserID());
				}

				final String appId = isInTestMode() ? AdParams.TNKFactory.testAppPackage
						: main.getPackageName();
				params.put("appId", appId);
				params.put("lc", "" + Locale.getDefault().getLanguage());

				// The request is signed with a SHA1 of the sorted parameters and the secret.
				StringBuilder signatureTextBuilder = new StringBuilder();
				// Each pair is added to both the signature text and the URL, so the two cannot
				// drift apart. For example, adid=X, appId=P and lc=en give "adid=X&appId=P&lc=en&"
				// followed by the constant.
				for (Map.Entry<String, String> entry : params.entrySet()) {
					signatureTextBuilder.append(entry.getKey()).append("=")
							.append(entry.getValue()).append("&");
					urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
				}
				signatureTextBuilder.append("TNK_SIGNATURE_SECRET");

				try {
					MessageDigest md = MessageDigest.getInstance("SHA1");
					md.update(signatureTextBuilder.toString().getBytes());
					// The signature is appended after the sorted parameters as a hex "s"
					// parameter. If SHA1 is unavailable, the request is sent without it.
					urlBuilder.appendQueryParameter("s",
							Util.toHexString(md.digest()));
				} catch (NoSuchAlgorithmException err) {
					new StringBuilder().append(err);
				}

				new StringBuilder("url = ").append(urlBuilder.build().toString());

				HttpGet httpget = new HttpGet(urlBuilder.build()
						.toString());

				try {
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
									O7Payload payload = mapper.readValue(body,
											O7Payload.class);
									// A payload with no list adds nothing.
									if(payload.list != null){
										for(O7Payload.TNKPayload app: payload.list){
											// An entry is kept only if os_type is "A", it has a
											// package, its rate is at most 12 and the package is
											// not already installed.
											if("A".equals(app.os_type) &&
													app.app_pkg != null &&
													app.app_rate <= 12 &&
													!isPackageInstalled(app.app_pkg)){
												
												int points = app.pnt_amt;
												// Entries worth zero or negative points are dropped.
												if(points > 0){
													offers.add(new TNKOffer().setAppID(app.app_id)
															.setPackageName(app.app_pkg).setTitle(app.corp_desc)
															.setRequiredAction(app.actn_desc)
															.setThumb("http://api2.tnkfactory.com/tnk/ad.icon.main?app_id=" + app.app_id)
															.setPoints(points));
												}
											}
										}
									}
								} catch (Exception err) {
									// A parse error ends the loop, but offers already added stay
									// in the list.
									new StringBuilder().append(err);
								}
							} finally {
								// The entity is consumed even if parsing fails, so the connection
								// can be released before shutdown.
								entity.consumeContent();
							}
						}
					}
				} catch (IOException err) {
					new StringBuilder().append(err);
				}
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception err) {
			new StringBuilder().append(err);
		}
	}

	@Override
	public void startOffer(final Offer offer) {
		// The launch runs off the calling thread.
		new Thread() {
			@Override
			public void run() {
				launchOffer((TNKOffer)offer);
			}
		}.start();
	}

	private void launchOffer(TNKOffer offer) {
		final O7AdInfo adInfo = AdManager.getAdInfo(main);

		// Without usable ad info, nothing happens, not even the base class bookkeeping.
		if(adInfo.canUse){
		    super.startOffer(offer);

			try {
				Uri.Builder urlBuilder = new Uri.Builder();
				urlBuilder.scheme("http").authority("api2.tnkfactory.com")
						.path("tnk/ad.click.main");
				urlBuilder.appendQueryParameter("pid",isInTestMode() ? AdParams.TNKFactory.testPid
						: AdParams.TNKFactory.pid);				
				// md_user_nm repeats whichever id is sent, so the click is tied to the same user
				// as the offer request.
				if(adInfo.ID != null) {
					urlBuilder.appendQueryParameter("adid", adInfo.ID);
					urlBuilder.appendQueryParameter("md_user_nm", adInfo.ID);
				}
				else{
					urlBuilder.appendQueryParameter("uid", getUserID());
					urlBuilder.appendQueryParameter("md_user_nm", getUserID());
				}
				
				// The app id saved on the offer when it was parsed identifies the clicked offer.
				urlBuilder.appendQueryParameter("app_id", offer.appid);
				urlBuilder
						.appendQueryParameter(
								"ext_data",
								isInTestMode() ? AdParams.TNKFactory.testAppPackage
										: main.getPackageName());

				new StringBuilder("url = ").append(urlBuilder.build().toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, urlBuilder
						.build());
				main.startActivity(intent);
			} catch (Exception err) {
				new StringBuilder().append(err);
			}
		}
	}

	@Override
	protected List<Offer> deserialise(String data) {
		List<Offer> offers = null;
		try {
			// The list is read as TNKOffer so that appid and packageName survive caching. A read
			// error returns null instead of a list.
			offers = (List) mapper.readValue(data, new TypeReference<List<TNKOffer>>() {
			});
		} catch (IOException err) {
			new StringBuilder().append(err);
		}
		return offers;
	}
	
	@Override
	protected String serialise(List<Offer> offers) {
		String data = null;
		try {
			// Returns null if writing fails.
			data = mapper.writeValueAsString(offers);
		} catch (IOException err) {
			new StringBuilder().append(err);
		}
		return data;
	}
	
	@Override
	public boolean usePointsDivisor() {
		// Points from this provider are used as given, without the divisor.
		return false;
	}

	@Override
	protected int getPoints() {
		if (!isInTestMode()) {
			return super.getPoints();
		}
		// In test mode, points are looked up under the test app package, matching the appId sent
		// in test-mode requests.
		return getO7Points(getProviderID(), getUserID(), AdParams.TNKFactory.testAppPackage);
	}
	
	
	@Override
	public void spendPoints(int points){
		if (!isInTestMode()) {
			super.spendPoints(points);
		} else {
			// The cache is cleared before spending in test mode.
			clearCache();
			spendO7Points(points, getProviderID(), getUserID(), AdParams.TNKFactory.testAppPackage);
		}
	}
	

	/**
	 * Information about a TNK Factory offer.
	 */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.DEFAULT, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
	public static class TNKOffer extends Offer implements NonObfuscatable {
		/**
		 * Filled from app_id and used as app_id in the click URL.
		 */
		public String appid;
		public String packageName;
		
		/**
		 * Setters are private and return this, so getOffers can chain them while the mapper only
		 * sees fields.
		 */
		private TNKOffer setAppID(String appID){
			this.appid = appID;
			return this;
		}
		
		private TNKOffer setPackageName(String packageName){
			this.packageName = packageName;
			return this;
		}
	}
	
	private static class O7Payload implements NonObfuscatable {
		/**
		 * The offers arrive under the JSON key "list".
		 */
		public List<TNKPayload> list;

		public static class TNKPayload implements NonObfuscatable {
			public String app_id;
			public int pnt_amt;
			public String app_nm;
			public String pnt_unit;
			public String app_pkg;
			public String actn_desc;
			public String bid_amt;
			public String corp_desc;
			public String actn_id;
			public String free_yn;
			public String os_type;
			/**
			 * Must be 12 or less for the offer to be kept.
			 */
			public int app_rate;
		}
	}

}

/*
 * Declares the billing operations a store backend provides, together with static helpers for
 * purchase handling. PurchaseState ordinals are the codes PurchaseDatabase stores, and fromCode
 * maps them back. Util sorts product ids into consumable and non-consumable ones, checks a receipt
 * with a backend over REST, and shows or hides one shared progress dialog on the UI thread.
 * verifyIap reports a definite result to the given EventBus as event -203.
 */
package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.event.EventBus;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface PurchaseManager {

	enum PurchaseState {

		PURCHASED, CANCELED, ERROR;

		public static PurchaseState fromCode(int code) {
			PurchaseState[] states = PurchaseState.values();
			// A code outside the enum, such as 3 or -1, reads as CANCELED, so such a history row
			// is never counted as purchased.
			if (code < 0 || code >= states.length) {
				return PurchaseState.CANCELED;
			}
			return states[code];
		}

	}

	void checkBillingSupported(List<String> productIdsList);

	void updatePrices(List<String> productIdsList);

	void consume(String productId);

	void consumeDebug();

	String getPublicKey();

	boolean verifyPurchase(String signedData, String signature);

	/** Starts buying the product; the outcome arrives as event -202. */
	void requestPurchase(String productId, String developerPayload);

	String getPrice(String itemId);

	Pair<Float, String> getPriceInfo(String itemId);

	public static class Util {
		
		public static boolean isConsumableProduct(String productId) {
			// An id is consumable unless it contains any of the listed words, or contains
			// "unlimited" without an underscore; "unlimited_gems" is consumable, while "unlimited"
			// is not.
			return !productId.contains("infinite") && !productId.contains("unlock") && !productId.contains("upgrade") && !productId.contains("character") && !productId.contains("double") && !productId.contains("puzzles") && !(productId.contains("unlimited") && !productId.contains("_"));
		}
		
		/**
		 * One dialog is shared by all callers; showProgressBar replaces it and hideProgressBar
		 * dismisses only the latest one.
		 */
		private static Dialog progressDialog;
		
	    public static int verifyIap(final Activity activity, final EventBus eventBus, final String iapId, final String productId, final String receiptId) {
	    	final int responseCode;
	    	
	        String appId = activity.getPackageName();
	        long timestamp = new Date().getTime();
			// The hash covers the app id, purchase id, timestamp and salt, so the backend can
			// check the request against the ts value sent with it.
			String secret = com.ixtenix.funnetworks.util.Util.calculateHash(appId + iapId + timestamp + "YOUR_RECEIPT_SALT");
			String receiptUrl = "https://apps.backend.example/rest/receipts/v1/apps";
	    	// If the development marker file exists, the request goes to the development host
	    	// instead.
	    	if(FunNetworks.getDevelFile().exists()) {
	    		receiptUrl = receiptUrl.replace("apps.backend.example", "dev.backend.example");
	    	}
			receiptUrl = FunNetworks.resolveUrlForContext( receiptUrl, activity) + "/" + appId + "/users/?id=" + URLEncoder.encode(iapId) + "&s=" + secret + "&ts=" + timestamp + "&v=" + URLEncoder.encode(com.ixtenix.funnetworks.util.Util.getAppVersion(activity)) + "&p=" + FunNetworks.getGridUrl().substring(FunNetworks.getGridUrl().lastIndexOf("/")+1);

			Map<String, String> headers = new TreeMap<String, String>();
			headers.put("Content-Type", "application/json");
			JSONObject jsonPostParameters = new JSONObject();
			try {
				jsonPostParameters.put("id", receiptId);
				jsonPostParameters.put("appId", appId);
				jsonPostParameters.put("productId", productId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Retry up to three times while there is no response or the service is unavailable
			int code = -1;
			// Makes up to three attempts; a failed request leaves code unchanged, so it is tried
			// again. For example, 503 and then 200 ends the loop on the third pass with 200.
			for(int i  = 0; i <  3; i++) {
				if(code == -1 || code == 503) {
					try {
						new StringBuilder().append("verifyIap try #").append(i+1);
						code = RESTClient.requestJson(receiptUrl, jsonPostParameters.toString(), false, FunNetworks.getUserAgent(), new StringBuilder(), false, headers).getInt("responseCode");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			
			responseCode = code;
			new StringBuilder().append("verifyIap result: ").append(responseCode);
			// Only 200 (true) and 400 (false) count as a final answer for the event; any other
			// code, including -1 after three failures, is only returned.
			if(responseCode == 200 || responseCode == 400) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						eventBus.fireEvent(-203, responseCode == 200);
					}
				});
			}
	    	
	    	return responseCode;
	    }
	    
	    public static void showProgressBar(final Activity activity) {
	    	activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = new Dialog(activity);
					progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
							android.graphics.Color.TRANSPARENT));
					ProgressBar progressBar = new ProgressBar(activity, null,
							android.R.attr.progressBarStyleLarge);
					progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					progressDialog.setContentView(progressBar);
					// Exceptions from show are ignored, so the dialog may simply not appear.
					try {
						progressDialog.show();
					} catch (Exception e) {
					}
				}
			});
	    }
	    
	    public static void hideProgressBar(final Activity activity) {
	    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
			});
	    }
	    
	}

}

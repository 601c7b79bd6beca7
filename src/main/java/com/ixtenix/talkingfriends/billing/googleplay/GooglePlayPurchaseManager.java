/*
 * Binds to Google Play's billing service in the constructor and holds each billing request until
 * the service connects, then runs the requests one at a time on a single worker thread.
 * checkBillingSupported restores owned purchases into the purchase database and loads prices
 * before it fires -200. requestPurchase gets a buy intent and launches it on the UI thread, and
 * the answer comes back as event -9, which deliver turns into a -202 report. Tokens of owned
 * products are kept per product so consume can return them to the service, and event -6 unbinds
 * the service, closes the database and shuts the worker down.
 */
package com.ixtenix.talkingfriends.billing.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;
import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Purchases through Google Play's billing service (version 3). Every purchase is checked against
 * the app's public key before it is recorded and reported; with verifyOnServer the receipt is also
 * checked by the game's server (event -203). Results reach the wrapper as events -200 (store data
 * ready) and -202 (purchase state changed), fired on the UI thread.
 */
public class GooglePlayPurchaseManager implements PurchaseManager, EventListener {

	private static final String TAG = GooglePlayPurchaseManager.class.getSimpleName();
	private static final int API_VERSION = 3;
	private static final String TYPE = "inapp";
	/**
	 * Request code of the buy intent; onEvent ignores -9 results that carry any other request
	 * code.
	 */
	private static final int REQUEST_CODE = 10001;
	/**
	 * Response codes as this class reads them: 0 is success and 1 is the user's cancel; every
	 * other code is handled as an error.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private final Activity activity;
	private final EventBus eventBus;
	private final String publicKey;
	private final boolean debugLog;
	private final boolean verifyOnServer;
	private final PurchaseDatabase database;
	/** Billing calls run off the UI thread, one at a time. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Holds tasks submitted before the service connects, and is also the lock that orders the
	 * service field against submissions in withService.
	 */
	private final List<Runnable> pending = new LinkedList<Runnable>();
	private final Map<String, String> prices = new HashMap<String, String>();
	/**
	 * Filled by loadPrices: the amount as a float plus the currency code, next to the formatted
	 * price in prices.
	 */
	private final Map<String, Pair<Float, String>> priceInfos = new HashMap<String, Pair<Float, String>>();
	/** Purchase tokens of the owned products, for consuming them. */
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final ServiceConnection connection;
	private IInAppBillingService service;
	/**
	 * Product and payload of the buy in progress, which the cancel and error reports of event -9
	 * use.
	 */
	private String buyingProductId;
	private String buyingPayload;

	public GooglePlayPurchaseManager(Activity activity, EventBus eventBus, String publicKey, boolean debugLog, boolean verifyOnServer) {
		this.activity = activity;
		this.eventBus = eventBus;
		this.publicKey = publicKey;
		this.debugLog = debugLog;
		this.verifyOnServer = verifyOnServer;
		database = new PurchaseDatabase(activity);
		// -9 carries activity results, where the buy flow answers; -6 releases this manager's
		// resources.
		eventBus.addListener(-9, this);
		eventBus.addListener(-6, this);

		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Setting service and flushing pending under the same lock as withService means a
				// task either sees the service set or sits in the list being flushed.
				synchronized (pending) {
					service = IInAppBillingService.Stub.asInterface(binder);
					log("billing service " + (service != null ? "connected" : "missing"));
					// A null interface leaves the queued tasks in pending until a later
					// connection.
					if (service != null) {
						for (Runnable task : pending) {
							worker.execute(task);
						}
						pending.clear();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Requests made after this are queued in pending again until onServiceConnected
				// flushes them.
				service = null;
			}
		};
		// setPackage restricts the bind to the Play Store's package; BIND_AUTO_CREATE starts the
		// service if it is not running.
		activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				connection, Context.BIND_AUTO_CREATE);
	}

	/** Runs the task on the worker once the billing service is connected. */
	private void withService(Runnable task) {
		synchronized (pending) {
			if (service != null) {
				worker.execute(task);
			} else {
				pending.add(task);
			}
		}
	}

	private void log(String message) {
		if (debugLog) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Results are produced on the worker, so listeners are reached through the UI thread rather
	 * than on the worker.
	 */
	private void fireOnUiThread(final int eventId, final Object data) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				eventBus.fireEvent(eventId, data);
			}
		});
	}

	private void fireStateChange(PurchaseState state, String productId, String orderId, String token, String payload, boolean restored) {
		fireOnUiThread(-202, new PurchaseStateChangeData(state, productId, orderId, token, payload, restored));
	}

	/**
	 * Checks the purchase, records it and reports it; false when the signature does not hold or
	 * the data cannot be read.
	 */
	private boolean deliver(String purchaseData, String signature, boolean restored) {
		// The signature is checked before the JSON is parsed, so data the public key does not
		// vouch for is neither recorded nor reported.
		if (!verifyPurchase(purchaseData, signature)) {
			log("purchase signature does not verify");
			return false;
		}
		try {
			JSONObject purchase = new JSONObject(purchaseData);
			String productId = purchase.getString("productId");
			// With a null fallback, absent keys give null, so the checks below can test for null.
			String orderId = purchase.optString("orderId", null);
			String token = purchase.optString("purchaseToken", null);
			String payload = purchase.optString("developerPayload", null);
			PurchaseState state = PurchaseState.fromCode(purchase.optInt("purchaseState"));
			// Every verified purchase is recorded, whatever its state, keyed by orderId or by the
			// token when there is no order id.
			database.recordPurchase(orderId != null ? orderId : token, productId, state, purchase.optLong("purchaseTime"), payload);
			// Other states are stored but neither kept for consuming nor reported, and they still
			// count as delivered.
			if (state != PurchaseState.PURCHASED) {
				return true;
			}
			if (token != null) {
				tokens.put(productId, token);
			}
			// Server verification runs only for new buys, not for restored ones, on its own thread
			// so it holds up neither the worker nor the UI thread; the receipt is the token, or
			// the orderId without one.
			if (verifyOnServer && !restored) {
				final String receiptProductId = productId;
				final String receipt = token != null ? token : orderId;
				new Thread() {
					@Override
					public void run() {
						PurchaseManager.Util.verifyIap(activity, eventBus, com.ixtenix.funnetworks.util.Util.getUniqueUserID(activity), receiptProductId, receipt);
					}
				}.start();
			}
			// restored is passed through, so listeners can tell a restore from a new buy.
			fireStateChange(PurchaseState.PURCHASED, productId, orderId, token, payload, restored);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void checkBillingSupported(final List<String> productIdsList) {
		withService(new Runnable() {
			@Override
			public void run() {
				try {
					// When billing is unsupported, nothing is restored and -200 is never fired.
					if (service.isBillingSupported(API_VERSION, activity.getPackageName(), TYPE) != RESULT_OK) {
						log("billing not supported");
						return;
					}
					// Restores what the user owns before the store data is reported.
					Bundle owned = service.getPurchases(API_VERSION, activity.getPackageName(), TYPE, null);
					// A failed owned query skips the restore, but prices still load and -200 still
					// fires.
					if (owned.getInt("RESPONSE_CODE") == RESULT_OK) {
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// All restored purchases go into one transaction, which is marked
						// successful only once the loop ends; an exception outside deliver, such
						// as a missing list, rolls the whole restore back.
						database.beginTransaction();
						try {
							for (int i = 0; i < data.size(); i++) {
								// The two lists pair up by index; restored=true keeps server
								// verification off.
								deliver(data.get(i), signatures.get(i), true);
							}
							database.setTransactionSuccessfull();
						} finally {
							database.endTransaction();
						}
					}
					loadPrices(productIdsList);
					// Fired after the restore and the prices, so its listeners can read getPrice
					// at once.
					fireOnUiThread(-200, null);
				} catch (Exception e) {
					log("checkBillingSupported failed: " + e);
				}
			}
		});
	}

	@Override
	public void updatePrices(final List<String> productIdsList) {
		withService(new Runnable() {
			@Override
			public void run() {
				try {
					loadPrices(productIdsList);
				} catch (Exception e) {
					log("updatePrices failed: " + e);
				}
			}
		});
	}

	/**
	 * A malformed entry throws and keeps the prices read so far; the callers log the error.
	 */
	private void loadPrices(List<String> productIdsList) throws Exception {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIdsList));
		Bundle details = service.getSkuDetails(API_VERSION, activity.getPackageName(), TYPE, query);
		if (details.getInt("RESPONSE_CODE") != RESULT_OK) {
			return;
		}
		// Products missing from the answer keep any price loaded before.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			JSONObject sku = new JSONObject(json);
			String productId = sku.getString("productId");
			prices.put(productId, sku.getString("price"));
			// The amount comes in millionths: a price_amount_micros of 990000 gives 0.99f.
			priceInfos.put(productId, new Pair<Float, String>(sku.getLong("price_amount_micros") / 1000000f,
					sku.getString("price_currency_code")));
		}
	}

	@Override
	public void requestPurchase(final String productId, final String developerPayload) {
		// Shown at once, even before the service connects; each failure path below hides it, and
		// for a launched buy the -9 result does.
		PurchaseManager.Util.showProgressBar(activity);
		withService(new Runnable() {
			@Override
			public void run() {
				int code;
				try {
					Bundle buy = service.getBuyIntent(API_VERSION, activity.getPackageName(), productId, TYPE, developerPayload);
					code = buy.getInt("RESPONSE_CODE");
					if (code == RESULT_OK) {
						final PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
						// Saved before launching so the -9 result can name the product.
						buyingProductId = productId;
						buyingPayload = developerPayload;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// The answer arrives through the activity's result as event -9
									// with REQUEST_CODE.
									activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
								} catch (Exception e) {
									PurchaseManager.Util.hideProgressBar(activity);
									fireStateChange(PurchaseState.ERROR, productId, null, null, developerPayload, false);
								}
							}
						});
						return;
					}
				} catch (Exception e) {
					// A thrown call is treated like any code other than 1 and ends in ERROR.
					code = -1;
				}
				log("buy " + productId + " answered " + code);
				PurchaseManager.Util.hideProgressBar(activity);
				// Code 1 gives CANCELED and any other code gives ERROR, with null orderId and
				// token because nothing was bought.
				fireStateChange(code == RESULT_USER_CANCELED ? PurchaseState.CANCELED : PurchaseState.ERROR, productId, null, null,
						developerPayload, false);
			}
		});
	}

	@Override
	public void onEvent(int eventId, Object data) {
		switch (eventId) {
		case -9: {
			ActivityResult result = (ActivityResult) data;
			if (result.requestCode != REQUEST_CODE) {
				return;
			}
			PurchaseManager.Util.hideProgressBar(activity);
			// No intent data counts as a user cancel, while an intent without RESPONSE_CODE counts
			// as success and goes on to deliver.
			int code = result.data != null ? result.data.getIntExtra("RESPONSE_CODE", RESULT_OK) : RESULT_USER_CANCELED;
			// A cancelled activity or code 1 gives CANCELED; a code other than 0, or data that
			// deliver rejects, gives ERROR; on success deliver has already fired PURCHASED.
			if (result.resultCode == Activity.RESULT_CANCELED || code == RESULT_USER_CANCELED) {
				fireStateChange(PurchaseState.CANCELED, buyingProductId, null, null, buyingPayload, false);
			} else if (code != RESULT_OK || !deliver(result.data.getStringExtra("INAPP_PURCHASE_DATA"),
					result.data.getStringExtra("INAPP_DATA_SIGNATURE"), false)) {
				fireStateChange(PurchaseState.ERROR, buyingProductId, null, null, buyingPayload, false);
			}
			break;
		}
		case -6:
			// Releases the service binding, the database and the worker thread.
			activity.unbindService(connection);
			database.close();
			worker.shutdown();
			break;
		default:
			// Only -9 and -6 are registered, so any other id means a wrong registration.
			throw new IllegalStateException("Unhandled event: " + eventId);
		}
	}

	@Override
	public void consume(final String productId) {
		// Nothing is sent when there is no token, meaning the product is not owned or not yet
		// restored, or when the product is not consumable.
		final String token = tokens.get(productId);
		if (token == null || !PurchaseManager.Util.isConsumableProduct(productId)) {
			return;
		}
		withService(new Runnable() {
			@Override
			public void run() {
				try {
					// The token is dropped and updatePurchasedItem is called with 0 only on
					// success, so a failed consume can be tried again.
					if (service.consumePurchase(API_VERSION, activity.getPackageName(), token) == RESULT_OK) {
						tokens.remove(productId);
						database.updatePurchasedItem(productId, 0);
					}
				} catch (Exception e) {
					log("consume failed: " + e);
				}
			}
		});
	}

	@Override
	public void consumeDebug() {
		// Loops over a copy of the keys, because each consume may remove its token from the map.
		for (String productId : new ArrayList<String>(tokens.keySet())) {
			consume(productId);
		}
	}

	@Override
	public String getPublicKey() {
		return publicKey;
	}

	/**
	 * Whether the signature of the signed data is the store's, checked with the app's public key;
	 * false for missing data or an unreadable key.
	 */
	@Override
	public boolean verifyPurchase(String signedData, String signature) {
		// Null or empty data or signature fails at once, without decoding the key.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The Base64 key is decoded as an X.509 RSA public key on each call; a bad key throws,
			// which yields false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(key);
			// The UTF-8 bytes of the data are checked unchanged with SHA1withRSA against the
			// Base64-decoded signature.
			check.update(signedData.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String getPrice(String itemId) {
		// Null until loadPrices has seen the product.
		return prices.get(itemId);
	}

	@Override
	public Pair<Float, String> getPriceInfo(String itemId) {
		return priceInfos.get(itemId);
	}
}

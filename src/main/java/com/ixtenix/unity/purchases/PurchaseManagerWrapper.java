/*
 * Bridges a billing component to Unity. Unity calls the @UnityCallback methods, which do their
 * store work on the UI thread. Results arrive as EventBus actions that onEvent handles and
 * forwards to Unity as JSON messages. The purchase manager is built lazily by lateInit, from the
 * subclass's settings, on the first startLoadingStoreData; action -1 events that arrive before
 * then are queued. A false payload on action -203 sets a persistent flag that isVerifyIapFailed
 * reads. Subclasses supply the settings, Facebook logging and purchase logging.
 */
package com.ixtenix.unity.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.analytics.HitBuilders;
import com.ixtenix.funnetworks.util.Util;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.EventPair;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityCallback;
import com.ixtenix.unity.UnityHelper;
import com.ixtenix.unity.social.Facebook;
import com.ixtenix.unity.store.settings.BaseStoreSettings;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import junit.framework.Assert;

import org.springframework.util.StringUtils;

public abstract class PurchaseManagerWrapper implements EventListener {

	/**
	 * Holds action -1 events received while purchaseManager is still null. The LinkedHashSet keeps
	 * arrival order and drops duplicates as EventPair defines equality.
	 */
	private LinkedHashSet<EventPair> preSetupEvents = new LinkedHashSet<EventPair>();

    public UnityHelper activity;
    private PurchaseManager purchaseManager;
    /**
     * Product ids from the last startLoadingStoreData call. onStoreDataLoad iterates them, so that
     * call must set them before any store data is sent.
     */
    private String[] iapIds;
	
	public PurchaseManagerWrapper(Activity activity) {
		this.activity = (UnityHelper)activity;
		
        // Registers for the four actions onEvent handles; any other action reaching onEvent
        // throws.
        EventBus.getInstance().addListener(-200, this);
        EventBus.getInstance().addListener(-202, this);
        EventBus.getInstance().addListener(-203, this);
        EventBus.getInstance().addListener(-1, this);

	}

    /**
     * Must run before any method that uses purchaseManager; startLoadingStoreData calls it while
     * the field is still null.
     */
    public void lateInit() {
    	purchaseManager = getSettings().getPurchaseManager(activity);
		// Queued events are replayed only to a manager whose public key is "amazon", and that
		// manager must also implement EventListener. For any other key they are discarded, and the
		// queue is emptied in both branches.
		if (purchaseManager.getPublicKey().equals("amazon")) {
			// replay events that arrived before the purchase manager was set up
			for (EventPair eventPair : preSetupEvents) {
				((EventListener) purchaseManager).onEvent(eventPair.eventId, eventPair.data);
			}
			preSetupEvents.clear();
		} else {
			preSetupEvents.clear();
		}
    }
	
	public Pair<Float, String> getPricePair(String productId) {
		return purchaseManager.getPriceInfo(productId);
	}
	
    public void checkBillingSupported(List<String> iapIds) {
        purchaseManager.checkBillingSupported(iapIds);
    }

    public void consumeDebug() {
        purchaseManager.consumeDebug();
    }
    
    @Override
    public void onEvent(int action, Object data) {
        switch (action) {
        	case -1: {
        		// Once the manager exists, action -1 is ignored here.
        		if (purchaseManager == null) {
            		preSetupEvents.add(new EventPair(action, data));
            	}
        		break;
        	}

        	case -203: {
        		boolean valid = (Boolean)data;
				// Only a false payload acts. It sends a tracker event with dimension index 5 set
				// to "1", flushes local hits, then stores the flag that makes isVerifyIapFailed
				// return true from then on.
				if (!valid) {
   		        	if (activity.getTracker() != null) {
   		        		activity.getTracker().send(
   		        			(new HitBuilders.EventBuilder())
   		        				.setCategory("Specials")
   		        				.setAction("Tampering")
   		        				.setLabel("IAP")
   		        				.setCustomDimension(getSettings().getGADimensionIndex(5), "1")
   		        				.build()
   		        		);   		        		
   		        	}
   		        	if (activity.getGA() != null) {activity.getGA().dispatchLocalHits();}
   		        	SharedPreferences preferences = activity.getSharedPreferences("prefs", 0); 
				    boolean verifyIapFailed = preferences.getBoolean("verifyIapFailed", false);
				    // The flag is only ever set here, never cleared, so the write happens at most
				    // once.
				    if (!verifyIapFailed) {
						SharedPreferences.Editor edit = preferences.edit();
						edit.putBoolean("verifyIapFailed", true);
						edit.commit();
				    }
				}
        		break;
        	}
        	
        	case -200: {
        		// Fails hard if this action arrives before lateInit has created the manager.
        		Assert.assertNotNull("BILLING_BECOMES_AVAILABLE purchaseManager BILLING_BECOMES_AVAILABLE", purchaseManager);
        		
        		onStoreDataLoad();
        		break;
        	}
        	
        	case -202: {
        		Assert.assertNotNull("BILLING_PURCHASE_STATE_CHANGE purchaseManager null", purchaseManager);

        		PurchaseStateChangeData stateChangeData = (PurchaseStateChangeData) data;
        		
        		switch (stateChangeData.state) {
        			case PURCHASED: {
        				onBuyComplete(stateChangeData.productId, stateChangeData.orderId, stateChangeData.token, stateChangeData.developerPayload);

        				// Restored purchases still reach Unity through onBuyComplete, but they are
        				// not passed to logPurchase or Facebook as new revenue.
        				if (!stateChangeData.restored) {
        					if (activity != null && stateChangeData.productId != null) {
    	        				Pair<Float, String> pricePair = purchaseManager.getPriceInfo(stateChangeData.productId);
    	        				if (pricePair != null){
    	        					logPurchase(pricePair);
    	        				}
        					}
        					
        					// The numeric price is the event value and the currency comes from the
        					// same pair. For example, (0.99, "USD") logs 0.99 with fb_currency
        					// "USD".
        					if (activity != null && stateChangeData.productId != null && purchaseManager.getPriceInfo(stateChangeData.productId) != null) {
        						Pair<Float, String> pricePair = purchaseManager.getPriceInfo(stateChangeData.productId);
        						Bundle optionalParams = new Bundle();
        						optionalParams.putString("fb_currency",  pricePair.second);
        						optionalParams.putString("fb_content_type",  "iap");
        						optionalParams.putString("fb_content_id",  stateChangeData.productId);
        						optionalParams.putInt("fb_num_items",  1);
        						
        						getFacebook().logEvent("fb_mobile_purchase", pricePair.first, optionalParams);
        					}    // if activity  		
        				} // restored
        				
        				break;
        			}
        			
        			case CANCELED: {
        				onBuyFail(stateChangeData.productId, true);
        				break;
        			}
        			
        			case ERROR: {
        				onBuyFail(stateChangeData.productId, false);
        				// Only errors show a dialog; a user cancel is just reported to Unity.
        				Util.showDialog(activity, 0, R.string.transaction_cannot_be_completed);
        				break;
        			}
        			
        			default: {
        				break;
        			}
        		}
        		break;
        	}
        	
    		default: {
    			throw new IllegalStateException("Unhandeled action: "+action);
    		}
        }
    }

    public abstract void logPurchase(Pair<Float, String> pricePair);
	
	public abstract BaseStoreSettings getSettings();
	public abstract Facebook getFacebook();

    public static boolean isVerifyIapFailed(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("verifyIapFailed", false);
    }

    /**
     * Builds the _OnBuyComplete payload. receiptData is the receipt object serialized and nested
     * as a string, e.g. "receiptData":"{\"orderId\":\"o1\",...}", so the receiver has to parse it
     * a second time. token is added only when non-null, and price and currencyId only when the
     * manager has price info for the product.
     */
    private void onBuyComplete(String productId, String orderId, String token, String developerPayload) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", productId);
        jsonObject.addProperty("transactionId", orderId);
        jsonObject.addProperty("developerPayload", developerPayload);

        JsonObject receiptObject = new JsonObject();
        receiptObject.addProperty("orderId", orderId);
        receiptObject.addProperty("packageName", activity.getPackageName());
        receiptObject.addProperty("productId", productId);
        if (token != null) {
            receiptObject.addProperty("token", token);
        }

        jsonObject.addProperty("receiptData", receiptObject.toString());

        Pair<Float, String> pricePair = purchaseManager.getPriceInfo(productId);
        if (pricePair != null) {
            jsonObject.addProperty("price", pricePair.first);
            jsonObject.addProperty("currencyId", pricePair.second);
        }
        UnityHelper.unitySendMessage("_OnBuyComplete", jsonObject.toString());
    }

    private void onBuyFail(String productId, boolean userCanceled) {
        JsonObject jsonObject = new JsonObject();
        // The product id is the key and the outcome is the value, e.g. {"coins":"CANCELED"} for a
        // user cancel or {"coins":"FAILURE"} for an error.
        jsonObject.addProperty(productId, (userCanceled ? "CANCELED" : "FAILURE"));
        UnityHelper.unitySendMessage("_OnBuyFail", jsonObject.toString());
    }

    /**
     * Sends one entry per id, in the order of iapIds, and leaves out any field the manager has no
     * data for. For example, ids a and b with only a priced give
     * [{"id":"a","formattedPrice":...,"price":...,"currencyId":...},{"id":"b"}].
     */
    public void onStoreDataLoad() {
        JsonArray jsonArray = new JsonArray();

        for (String iapId : iapIds) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("id", iapId);

            String price = purchaseManager.getPrice(iapId);
            if (price != null) {
                jsonObject.addProperty("formattedPrice", price);
            }

            Pair<Float, String> pricePair = purchaseManager.getPriceInfo(iapId);
            if (pricePair != null) {
                jsonObject.addProperty("price", pricePair.first);
                jsonObject.addProperty("currencyId", pricePair.second);
            }

            jsonArray.add(jsonObject);
        }
        UnityHelper.unitySendMessage("_OnStoreDataLoad", jsonArray.toString());
    }


    @UnityCallback
    public boolean isStoreAvailable() {
        // Always reports true; no check is made.
        return true;
    }


    @UnityCallback
    public void startLoadingStoreData(final String iapIdsS) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
            	if (purchaseManager == null) {
            		lateInit();
            	}
            	
                // For example, "coins,gems" becomes ["coins","gems"]. The ids are stored for
                // onStoreDataLoad before billing support is checked.
                iapIds = StringUtils.commaDelimitedListToStringArray(iapIdsS);
                purchaseManager.checkBillingSupported(Arrays.asList(iapIds));
            }
        });
    }

    @UnityCallback
    public void startBuying(String iapId) {
        startBuying(iapId, null);
    }

    @UnityCallback
    public void startBuying(final String iapId, final String developerPayload) {
        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                // Needs purchaseManager to exist, so startLoadingStoreData must have run first;
                // the one-argument overload passes a null payload.
                purchaseManager.requestPurchase(iapId, developerPayload);
            }
        });
    }

    @UnityCallback
    public void confirmPurchaseProcessed(final String iapId, String transactionId) {
        // Only the product id is passed to consume; a null id does nothing.
        if (iapId != null) {
            UnityHelper.runOnUiThreadCustom(new Runnable() {
                @Override
                public void run() {
                    purchaseManager.consume(iapId);
                }
            });
        }
    }

}

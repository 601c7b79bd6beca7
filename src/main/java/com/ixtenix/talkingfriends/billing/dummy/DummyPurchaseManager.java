/*
 * Implements the purchase interface with no billing behind it: every void call does nothing, both
 * price lookups return null, the public key is a fixed string and signature checks fail.
 */
package com.ixtenix.talkingfriends.billing.dummy;

import android.util.Pair;

import com.ixtenix.talkingfriends.billing.PurchaseManager;

import java.util.List;

public class DummyPurchaseManager implements PurchaseManager {

    @Override
    public void checkBillingSupported(List<String> itemsToSell) {

    }
    
    @Override
    public void consume(String purchasetoken) {

    }

    @Override
    public void consumeDebug() {
        // Passes a null token to consume, which ignores it here.
        consume(null);
    }

    @Override
    public final String getPrice(String iapId) {
        return null;
    }
    
    @Override
    public final Pair<Float, String> getPriceInfo(String iapId) {
        return null;
    }

    @Override
    public final String getPublicKey() {
        return "dummy";
    }
    
    @Override
    public void updatePrices(List<String> itemsForNoAds) {
        
    }

    /**
     * Always returns false, so no purchase is ever reported as verified by this implementation.
     */
    @Override
    public final boolean verifyPurchase(String signedData, String signature) {
        return false;
    }

    @Override
    public void requestPurchase(String productId, String developerPayload) {

    }

}

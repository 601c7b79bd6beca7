/*
 * Base for rewarded-clip providers. It holds the reward amount, the ready flag, the owning
 * ClipManager and the submit time that subclasses compare in waitForAd. setup loads the reward
 * amount once from the grid JSON, loadIfEnabled runs waitForAd unless the disabled flag is set,
 * and givePoints or checkPoints pass points to the ad manager callback. Server-side point queries
 * and spends go through OfferProvider under the provider key and the user id. checkPoints runs
 * them on one shared single-thread executor.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.offers.OfferProvider;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ClipProvider {

    private final boolean enabled = true;
    
    /**
     * Reward per clip taken from the grid pack; it stays 0 until setup finds a matching pack, and
     * while it is 0 givePoints awards nothing.
     */
    protected int points;
    
    /**
     * Set by subclasses once their SDK can show an ad, and cleared again by showAd.
     */
    protected boolean adReady;
    
    /**
     * This class never sets it; when it is true, loadIfEnabled skips waitForAd and reports
     * failure.
     */
    protected boolean disabled;
    
    boolean checkPointsOnLoad;
    
    private boolean setupDone;
    
    /**
     * Attached by ClipManager.setup after setup has run; subclasses use it for the loading dialog
     * and for stopLoadingTime.
     */
    protected ClipManager manager;
    
    
    public void setClipManager(ClipManager manager) {
        this.manager = manager;
    }
    
    public abstract String getName();
    
    public abstract String getIapId();
    
    public abstract boolean waitForAd();
    
    public abstract boolean showAd();
    
    /**
     * Defaults to the name; subclasses supply a separate key, which is the one used for
     * OfferProvider point calls.
     */
    public String getKey() {
        return getName();
    }
    
    public final int getAmount() {
        return points;
    }

    public void onResume() {
        
    }

    public void onPause() {

    }
    
    public void setup() {
        // Runs once per instance, and providers are shared statics, so a later ClipManager.setup
        // does not reload the amount.
        if (!setupDone) {
            // Marked done before reading, so a failed read is not retried and points stays 0.
            setupDone = true;
            try {
                GridJSON gridJSON = Util.readJsonObject(
                        AdManager.getAdManagerCallback().getActivity(),
                        "jsonResponse", GridJSON.class);
                // The first pack whose id equals getIapId and has items supplies the amount of its
                // first item; for example, items with amounts 5 then 10 give points = 5.
                if (gridJSON.iapuPacks != null) {
                    // iterate over all iapuPacks and find one with our iapuId
                    String iapid = getIapId();
                    for (GridJSON.IAPPack pack : gridJSON.iapuPacks) {
                        // A pack with a null id never matches, because equals(null) is false; a
                        // matching pack with no items is passed over and the search continues.
                        if (iapid.equals(pack.id)) {
                            if (pack.items != null && !pack.items.isEmpty()) {
                                points = pack.items.get(0).amount;
                                new StringBuilder("iapuPack for: ").append(iapid).append(", amount: ").append(points);
                                return;
                            }
                        }
                    }
                }

            } catch (IOException e) {
            }
        }
    }
    
    final boolean loadIfEnabled() {
        boolean result = false;
        if (disabled) {
            new StringBuilder().append(getName()).append(" has been disabled because of some error");
        } else {
            result = waitForAd();
        }
        return result;
    }
    
    public final boolean isAdReady() {
        return adReady;
    }
    
    public void setCheckPointsOnLoadClip(boolean checkPointsOnLoad) {
        this.checkPointsOnLoad = checkPointsOnLoad;
    }
    
    protected long submitTime;
    
    /**
     * ClipManager.loadClip sets this before each round of loads; waitForAd compares it with
     * manager.stopLoadingTime to detect a cancel.
     */
    public void setSubmitTime(long submitTime) {
        this.submitTime = submitTime;
    }
    
    protected static String getUid() {
        return Util.getUniqueUserID(AdManager.getAdManagerCallback()
                .getActivity());
        
    }
    
    protected int getPoints() {
        return OfferProvider.getO7Points(getKey(), getUid());
    }
    
    protected boolean spendPoints(Activity context, int amount) {
        return OfferProvider.spendO7Points(amount, getKey(), getUid());
    }
    
    /**
     * Requests Integer.MAX_VALUE, the largest int amount, under this provider's key.
     */
    protected final boolean spendAllPoints() {
        return OfferProvider.spendO7Points(Integer.MAX_VALUE, getKey(), getUid());
    }
    
    protected static Activity getActivity() {
        return AdManager.getAdManagerCallback().getActivity();
    }
    
    public static boolean isSupported() {
        return false;
    }

    
    protected final void givePoints(boolean registerOnServer) {
        new StringBuilder("amount = ").append(points);
        
        // A zero amount (no grid pack found) awards nothing and starts no thread.
        if (points > 0) {
            AdManager.getAdManagerCallback().gotClipPoints(this, points);
            
            // When true, the server spend runs on a new thread so the caller is not blocked; every
            // subclass shown passes false.
            if (registerOnServer) {
                new StringBuilder("clearing points on server for: ").append(getName());
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        spendAllPoints();
                    }
                }).start();
            }
        }
    }
    
    /**
     * One thread for all providers, so checkPoints tasks from every provider run one after another
     * in submit order.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(1);
    
    protected final void checkPoints() {
        
        // executes in a sequential manner
        executor.submit(new Runnable() {
            
            @Override
            public void run() {
                // Runs on the executor thread; subclasses that return 0 here never reach the spend
                // or the award.
                int amount = getPoints();
                new StringBuilder("points registered on BE: ").append(amount);
                
                // The whole amount read from the server is spent, and what was spent is awarded
                // to the user.
                if (amount > 0 && spendPoints(getActivity(), amount)) {
                    AdManager.getAdManagerCallback().gotClipPoints(ClipProvider.this, amount);
                }
            }
        });
    }
    
    /**
     * Maps the iapuPacks part of the same jsonResponse data that ClipManager reads for its
     * provider list.
     */
    private static class GridJSON implements NonObfuscatable {
        
        public List<IAPPack> iapuPacks;
        
        public static class IAPPack implements NonObfuscatable {
            
            public String id; // iapu id
            
            public List<Item> items;
            
            public static class Item implements NonObfuscatable {
                
                public int amount;
            }
        }
    }
}

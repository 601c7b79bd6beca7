/*
 * Adapts the ad library's callback interfaces to a Unity app: ad and reward events become string
 * messages sent through UnityHelper.unitySendMessage, and ads are shown or hidden by the
 * UnityAdManager passed in. The activity must also be a UnityHelper, since the pause and resume
 * hooks and canShowPostitial cast it. Rewards and postitial settings are read from the stored
 * "jsonResponse" document. canShowPostitial and postitialShown share a last-shown timestamp in a
 * separate preferences file, and back presses are passed to the registered listeners through
 * onBackButtonPressed.
 */
package com.ixtenix.unity.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdManager.AdManagerCallback;
import com.ixtenix.talkingfriends.ad.AdManager.FindContentIntercept;
import com.ixtenix.talkingfriends.ad.AdManager.OnBackPressedListener;
import com.ixtenix.talkingfriends.ad.AdManager.OnWindowFocusChangedListener;
import com.ixtenix.talkingfriends.ad.AdManager.StartActivityIntercept;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.postitial.PostitialCallback;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.unity.AppVersion;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class UnityAdManagerCallback implements AdManagerCallback,
        PostitialCallback {

    public UnityAdManagerCallback(Activity activity, UnityAdManager mttAdManager) {
        this.activity = activity;
        this.mttAdManager = mttAdManager;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public boolean isInDebugMode() {
        // Release-candidate builds (AppVersion.RC) never report debug mode; other builds read the
        // "debugMode" flag, which defaults to false.
        return !AppVersion.RC ? activity.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE).getBoolean("debugMode", false) : false;
    }

    @Override
    public boolean shouldStartAdsImmediately() {
        // start ads immediately
        return true;
    }

    @Override
    public void softResume() {
        // Showing ads again is paired with resuming Unity through onInterstitialHide, and
        // softPause does the reverse, so the two calls must alternate.
        mttAdManager.showAds();

        onInterstitialHide();
    }

    @Override
    public void softPause() {
        mttAdManager.hideAds();

        onInterstitialShow();
    }

    @Override
    public boolean isAppSoftPaused() {
        return false;
    }

    @Override
    public void removeOtherViews() {
    }

    @Override
    public void houseAdClicked() {
        // House ads carry no title, so Unity receives an empty string.
        onOfflineBannerAdPress("");
    }

    @Override
    public void incMenuDisabled() {

    }

    @Override
    public void decMenuDisabled() {

    }

    @Override
    public String getAppName() {
        return null;
    }

    @Override
    public void logEvent(String event, Object... params) {
        Analytics.logEvent(event, params);
    }

    @Override
    public void setOnBackPressedListener(OnBackPressedListener listener) {
    }

    /**
     * Listeners are kept in the order they were added; onBackButtonPressed asks them in that
     * order.
     */
    private List<OnBackPressedListener> backPressListeners = new ArrayList<OnBackPressedListener>();

    @Override
    public void addOnBackPressedListener(OnBackPressedListener listener) {
        backPressListeners.add(listener);
    }

    @Override
    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        backPressListeners.remove(listener);
    }
    
    @Override
	public boolean ignoreInterstitialLoadInterval() {
    	return true;
	}

    @Override
    public boolean canShowInterstitial() {
        // The resource flag turns interstitials off for the whole build, whatever the ad manager's
        // state.
        if(!activity.getResources().getBoolean(R.bool.useInterstitials)) {
            return false;
        }
        return mttAdManager.isAdsEnabled();
    }

    @Override
    public void interstitialLoaded() {
        setInterstitialAdReady(true);
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public void interstitialShown() {

    }

    @Override
    public void stopDrawing() {

    }

    @Override
    public void startDrawing() {

    }

    @Override
    public void setupBackground(boolean isFreeze) {

    }

    @Override
    public boolean canShowPremium() {
        return mttAdManager.isAdsEnabled();
    }

    @Override
    public boolean isFloater(Set<String> keywords) {

        // Keywords may be null here and then count as not a floater; positionInKeywords has no
        // such check, so callers must pass a non-null set.
        return (keywords != null)
                && keywords.contains("o7_ad_pos_idle_anims");
    }

    @Override
    public boolean positionInKeywords(String position, Set<String> keywords) {
        return keywords.contains(position);
    }

    @Override
    public void premiumShown() {

    }

    @Override
    public int getFloaterID() {
        return R.id.floater;
    }

    @Override
    public int getPremiumID() {
        return 0;
    }

    /**
     * Mirrors the "iapuPacks" part of the stored JSON: each pack has an id and a list of items,
     * and only the first item's amount is used.
     */
    private static class ExchangeRate implements NonObfuscatable {
        public List<ItemData> iapuPacks;

        @Override
        public String toString() {
            return "iapuPacks = " + iapuPacks;
        }

        public static class ItemData implements NonObfuscatable {
            public String id;

            public List<Item> items;

            public static class Item implements NonObfuscatable {
                public String name;
                public int amount;

                @Override
                public String toString() {
                    return "name = " + name + ", amount = " + amount;
                }
            }

            @Override
            public String toString() {
                return "id = " + id + ", items = " + items;
            }
        }
    }

    @Override
    public int getExchangeRate(String requestedID) {
        try {
            // Any failure falls through to 0: an unreadable file, a missing pack list, a pack with
            // no items, or a null requestedID. For example, a pack
            // {"id":"PACK1","items":[{"amount":50}]} makes getExchangeRate("pack1") return 50,
            // because ids are compared ignoring case.
            ExchangeRate rate = Util.readJsonObject(activity, "jsonResponse",
                    ExchangeRate.class);
            for (ExchangeRate.ItemData item : rate.iapuPacks) {
                if (requestedID.equalsIgnoreCase(item.id)) {
                    return item.items.get(0).amount;
                }
            }
        } catch (Exception e) {
        }

        return 0;
    }

    @Override
    public void gotClipPoints(ClipProvider clipProvider, int amount) {
        // Zero rewards send nothing. Otherwise Unity gets an object keyed by provider name, such
        // as {"<name>":5}.
        if (amount != 0) {
            JsonObject timesJson = new JsonObject();
            timesJson.addProperty(clipProvider.getName(), amount);

            UnityHelper.unitySendMessage("_OnVideoClipCompletion",
                    timesJson.toString());
            logEvent("clips_rewardReceived",
                    "clips_clipsProvider",
                    clipProvider.getName());

        }
    }

    @Override
    public void gotPoints(OfferProvider offerProvider, int points) {
        // Points below the provider's minimum are neither spent nor reported. With a minimum of
        // 10, 7 points do nothing. 10 or more are spent first, then sent to Unity keyed by
        // provider id.
        if (points >= offerProvider.getMinPoints()) {
            offerProvider.spendPoints(points);
            JsonObject timesJson = new JsonObject();
            timesJson.addProperty(offerProvider.getProviderID(), points);

            UnityHelper.unitySendMessage("_OnExternalAppOfferCompletion",
                    timesJson.toString());
            logEvent("offers_rewardReceived",
                    "offers_offersProvider",
                    offerProvider.getProviderID());
        }

    }

    @Override
    public void clipLoaded() {
        JsonObject json = new JsonObject();

        // Unity gets the clip reward amount and the flag from canClipOnlyGiveGC together, so it
        // can label the clip offer.
        json.addProperty("amount", mttAdManager.getClipAmount());
        json.addProperty("canGiveOnlyGC", mttAdManager.canClipOnlyGiveGC());

        UnityHelper.unitySendMessage("_SetVideoClipAvailable", json.toString());
    }

    @Override
    public String getSharedPreferencesName() {
        return null;
    }

    @Override
    public String getUserAgent() {
        return FunNetworks.getUserAgent();
    }

    @Override
    public W3iSessionManager getW3iSessionManager() {
        return mttAdManager.getW3iSessionManager();
    }

    @Override
    public AdManager getAdManager() {
        return mttAdManager.getAdManager();
    }

    @Override
    public boolean wardrobeItemExists(String itemId) {
        return false;
    }

    @Override
    public void forceGridCheck() {
    }

    @Override
    public String getPreferencesName() {
        // This matches the file name Android uses for an app's default shared preferences.
        return activity.getPackageName() + "_preferences";
    }

    @Override
    public void addOnWindowFocusChangedListener(OnWindowFocusChangedListener listener) {
    }

    @Override
    public void removeOnWindowFocusChangedListener(OnWindowFocusChangedListener listener) {
    }

    @Override
    public void addStartActivityIntercept(StartActivityIntercept intercept) {
    }

    @Override
    public void removeStartActivityIntercept(StartActivityIntercept intercept) {
    }

    @Override
    public void addFindContentIntercept(FindContentIntercept intercept) {
    }

    @Override
    public void removeFindContentIntercept(FindContentIntercept intercept) {
    }

    @Override
    public void gotMiscPoints(String key, int points) {
    }

    public UnityAdManager mttAdManager;
    public Activity activity;

    /**
     * Both hooks cast the activity, so an activity that is not a UnityHelper fails here with a
     * ClassCastException.
     */
    protected void onInterstitialHide() {
        ((UnityHelper) activity).resumeUnity();
    }

    protected void onInterstitialShow() {
        ((UnityHelper) activity).pauseUnity();
    }

    /**
     * Postitial settings read from the same "jsonResponse" document. A negative interval turns
     * postitials off, and the slow-connection flag starts as true.
     */
    private static class GridPostitial implements NonObfuscatable {
        public long postitialIntervalSeconds = -1;
        public boolean dontShowFullPageAdsOnSlowConnection = true;
    }

    @Override
    public boolean canShowPostitial() {

        if (!mttAdManager.isAdsEnabled()) {
            return false;
        }
        
        UnityHelper unityHelper = (UnityHelper)activity;
        // The disable flag comes from the preferences name reported by UnityHelper, not from this
        // class's getPreferencesName.
        SharedPreferences prefs = activity.getSharedPreferences(unityHelper.getPreferencesName(), Context.MODE_PRIVATE);
        boolean disablePostitials = prefs.getBoolean("disablePostitials", false);
        if (disablePostitials) {
        	return false;
        }

        // Debug mode skips every later check: config, connection, interstitial spacing and
        // interval.
        if (isInDebugMode()) {
            return true;
        }

        GridPostitial postitial = null;
        try {
            // Only IOException is caught here. A missing or unreadable document leaves the config
            // null, and postitials are then refused.
            postitial = Util.readJsonObject(activity, "jsonResponse", GridPostitial.class);
        } catch (IOException e) {
        }
        if (postitial == null) {
            return false;
        }

        if (postitial.postitialIntervalSeconds < 0) {
            return false;
        }

        if (postitial.dontShowFullPageAdsOnSlowConnection) {
            if (!Connectivity.isFastConnection(activity)) {
                return false;
            }
        }

        Interstitial interstitial = mttAdManager.getInterstitial();
        if (interstitial != null) {
            long now = System.currentTimeMillis();
            long last = interstitial.getLastAdShown();

            // A postitial is refused while the last interstitial is still inside its full-screen
            // timespan. With a timespan of 30, an interstitial shown 20 s ago blocks it.
            if (now - last < interstitial.getAdFullScreenTimespan() * 1000L) {
                return false;
            }
        }

        SharedPreferences sharedPrefs = getPostitialSharedPrefs();
        long lastPostitialShown = sharedPrefs.getLong("lastPostitialShown",
                0);

        // The interval is measured from the time postitialShown stored, and 0 means no earlier
        // postitial. With an interval of 300, a postitial shown 200 s ago blocks a new one, and
        // one shown 300 s ago allows it. An interval of 0 always allows it once the earlier checks
        // pass.
        if (System.currentTimeMillis() - lastPostitialShown >= postitial.postitialIntervalSeconds * 1000) {
            return true;
        }

        return false;
    }

    @Override
    public void postitialShown() {
        SharedPreferences sharedPrefs = getPostitialSharedPrefs();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // commit writes synchronously, so the next canShowPostitial already sees the new
        // timestamp.
        editor.putLong("lastPostitialShown", System.currentTimeMillis());
        editor.commit();
        mttAdManager.resetPostitialRetrieved();
    }

    @Override
    public void postitialRetrieved() {
        // The retrieved count grows with each load and is reset only when a postitial is shown.
        mttAdManager.incPostitialRetrieved();
        setPostitialAdReady(true);

        if (isInDebugMode() && !activity.isFinishing()) {
            // Toasts and view changes must run on the UI thread; the isFinishing check avoids
            // showing them on an activity that is going away.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast toast = Toast.makeText(
                            activity.getApplicationContext(),
                            "Loaded Postitials", Toast.LENGTH_LONG);

                    toast.show();

                    // The debug button exists only in some layouts. A missing button or a content
                    // view that is not a FrameLayout throws, and the exception is swallowed so the
                    // green marker is simply skipped.
                    try {
                        FrameLayout contentView = (FrameLayout) activity
                                .findViewById(android.R.id.content);
                        Button debugAdsBtn = (Button) contentView
                                .findViewWithTag("debug_ads_btn");
                        debugAdsBtn.setTextColor(Color.parseColor("#00FF00"));
                    } catch (Exception e) {
                    }
                }

            });
        }

    }

    private SharedPreferences getPostitialSharedPrefs() {
        return activity.getSharedPreferences(
                "com.ixtenix.postitials", Context.MODE_PRIVATE);
    }

    public boolean onBackButtonPressed() {
        // The first listener that returns true consumes the press and the rest are not asked. With
        // no listeners the press is reported as unhandled.
        for (OnBackPressedListener listener : backPressListeners) {
            if (listener.onBackPressed()) {
                return true;
            }
        }
        return false;
    }

    public void onOfflineBannerAdPress(String title) {
        // The click is logged before Unity is told, so it is counted even if Unity ignores the
        // message.
        logEvent("ClickOfflineAdvertisement");
        UnityHelper.unitySendMessage("_OnOfflineBannerAdPress", title);
    }

    public void setInterstitialAdReady(boolean ready) {
        UnityHelper.unitySendMessage("_SetInterstitialAdReady", Boolean.toString(ready));
    }

    public void setPostitialAdReady(boolean ready) {
        UnityHelper.unitySendMessage("_SetPostitialAdReady", Boolean.toString(ready));
    }
}

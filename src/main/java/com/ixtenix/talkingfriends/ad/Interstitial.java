/*
 * Loads a full-screen interstitial ad from one of many ad network adapters and shows it on demand.
 * fetchAd starts a background thread that runs fetchInterstitial. That method reads the cached
 * server config and preferences, walks the provider list, and calls loadAd on a fresh adapter from
 * newInstance. loadAd posts the network request to the main thread and blocks until adLoaded,
 * adFailed or a timeout wakes it. The first adapter to call adLoaded is stored in currAdProvider
 * under adLock; showAdWithScene later displays it and saves the show time in shared preferences.
 * ChartboostManager and LeadBoltManager hold display and lifecycle counts shared by all adapter
 * instances of their network.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.widget.Toast;

import cn.smartmad.ads.android.SMAdInterstitial;
import cn.smartmad.ads.android.SMAdInterstitialListener;
import cn.smartmad.ads.android.SMRequestEventCode;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.appsponsor.appsponsorsdk.PopupAd;
import com.appsponsor.appsponsorsdk.PopupAdListener;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEvent;
import com.torroza.android.TorrozaInterstitial;
import com.torroza.android.TorrozaInterstitialListener;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.LeadboltSessionManager;
import com.ixtenix.talkingfriends.ad.postitial.IQInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Interstitial implements NonObfuscatable {
	
	private static final String TAG = Interstitial.class.getName();
	/**
	 * Static switch: once disable() sets it false, the constructors skip all setup and the public
	 * entry points return early. Nothing here sets it back to true.
	 */
	private static boolean haveInterstitials = true;
	public static final String ALL_AVAILABLE = "All available";
	public static final String GRID_ORDER = "Grid defined";
	/**
	 * Generation counter for cancelling fetches. Each fetch thread snapshots it when the thread
	 * starts running. stopFetching increments it, so a running loop sees a larger value at its
	 * next provider and leaves.
	 */
	private int nStopFetching;
	/**
	 * Start time of the attempt that last loaded an ad. When it is more than
	 * FORCE_RELOAD_TIME_MILLIS old, fetchInterstitial resets nShown so an ad that was loaded but
	 * never shown gets replaced.
	 */
	private long lastFetchTime;
	private long lastShownTime;
	/**
	 * Zero means an ad has loaded and not yet been shown, and fetchInterstitial refuses to start
	 * while it is zero. It starts at 1 so the first fetch may run, and a successful show
	 * increments it.
	 */
	private int nShown = 1;
	/**
	 * Pause between full passes over the provider list when no provider filled.
	 */
	private static final long SLEEP_BETWEEN_CYCLES_SECONDS = 10L;
	/**
	 * True while the provider loop runs. showInterstitial reads it only to decide whether a
	 * missing ad is logged as "failed".
	 */
	private boolean fetchInProgress;
	/**
	 * The adapter whose ad loaded first in the current fetch. adLoaded sets it only when it is
	 * null, and resetCurrAdProvider clears it, both under adLock.
	 */
	private Ads currAdProvider;
	/**
	 * Set by onResume and cleared by onPause. The fetch loop stops as soon as this is false, so
	 * fetching makes progress only while the activity is resumed, and onResume must have run
	 * first.
	 */
	private boolean isResumed;
	private Lock adLock = new ReentrantLock();
	/**
	 * 15 * 60 * 1000 = 900000 ms.
	 */
	private static final long FORCE_RELOAD_TIME_MILLIS = 15 * 60 * 1000L;
	/** minimum time since interstitial shown previously so that a new one is accepted */
	private static final long MIN_TIME_SINCE_LAST_SHOWN_MILLIS = 1000L;
	/**
	 * Counts calls to initInMobi. The SDK is initialised only on the first call, when the counter
	 * is still 0.
	 */
	private static int nInMobiInit;
	/**
	 * Main-thread handler. loadAd runs on the fetch thread, so SDK requests and toasts are posted
	 * through this handler.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Screen width in density-independent units, for example 1536 px at density 2.0 gives 768.
	 * Values of 768 or more select tablet ad units; FBAds selects its 728x90 unit at 728 or more.
	 */
	int adWidthLP;
	private Toast toast;
	/**
	 * Set only by the no-argument constructor. Provider names are then registered with null
	 * adapters, so getAvailableProviders can list the names without creating any SDK objects.
	 */
	private boolean fake;
	/**
	 * Stores the flag from the most recent fetch so that shouldIgnoreOnePerSessionRule can report
	 * it to callers.
	 */
	private boolean ignoreOnePerSessionRule;
	/**
	 * Keyword string shared by all MoPub requests. MoPubAds.newInstance builds it on first use and
	 * then reuses it.
	 */
	private static String mopubKwd;
	/** server-to-server providers added in debug mode */
	private static List<String> _s2sProviders = new ArrayList<String>(Arrays.asList(new String[] {
			"s2s:adsyolo:2:{\"appid\":\"YOUR_ADSYOLO_APP_ID\"}",
			"s2s:applovin:4:{\"sdkKey\":\"YOUR_APPLOVIN_SDK_KEY\"}",
			"s2s:lifestreet:2:{\"tagid\":\"\"}", "s2s:loopme:4:{\"appID\":\"YOUR_LOOPME_APP_ID\"}",
			"s2s:nasmedia:2:{\"app+key\":\"\"}", "s2s:smaato:5:{\"adSpace\":\"YOUR_SMAATO_AD_SPACE\", \"pub\":\"YOUR_SMAATO_PUBLISHER_ID\"}",
			"s2s:tapsense:5:{\"ad_unit_id\":\"YOUR_TAPSENSE_AD_UNIT_ID\"}",
			"s2s:todacell:3:{\"pubID\":\"\", \"siteID\":\"\"}", "s2s:vserv:2:{\"adSpot\":\"YOUR_VSERV_AD_SPOT\"}",
			"s2s:wapstart:2:{\"sid\":\"YOUR_WAPSTART_SITE_ID\"}", "s2s:dmg:2:{\"as\":\"\", \"acc\":\"\"}"}));
	
	private ChartboostManager cbManager;
	private LeadBoltManager lbManager;
	/**
	 * Supplies the activity, preferences and show policy to this class. It is null in the fake
	 * instance, so the code paths that use it check fake first or are not reached.
	 */
	AdManager.AdManagerCallback adManagerCallback;
	
	/**
	 * Affects only calls made after it. When it runs before construction, the adapters are never
	 * created.
	 */
	public static void disable() {
		haveInterstitials = false;
	}

	/**
	 * The callback must be set before measureWidth and setupProviders, because both read the
	 * activity. The managers are created before the adapters because adapter methods call into
	 * them.
	 */
	public Interstitial(AdManager.AdManagerCallback adManagerCallback) {
		if (haveInterstitials) {	
			this.adManagerCallback = adManagerCallback;
			cbManager = new ChartboostManager();
			lbManager = new LeadBoltManager();
	
			measureWidth();
	
			setupProviders();
		}
	}
	
	/**
	 * Turns raw pixel width into density-independent units. Example: widthPixels 1080 at density
	 * 3.0 rounds to 360, so phone ad units are used.
	 */
	private void measureWidth() {
		Display dsp = adManagerCallback.getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		dsp.getMetrics(dm);
		adWidthLP = Math.round(dm.widthPixels / dm.density);
	}

	/**
	 * Builds only the provider name table, with no callback and no SDK objects; see fake.
	 */
	public Interstitial() {
		if (haveInterstitials) {
			fake = true;
			setupProviders();
		}
	}

	/**
	 * Clearing isResumed makes any running fetch loop exit at its next provider.
	 */
	public void onPause(Activity activity) {
		if (haveInterstitials)
			isResumed = false;
	}

	public void onResume(Activity activity) {
		if (haveInterstitials)
			isResumed = true;
	}

	/**
	 * Forwarded to ChartboostManager, which counts starts even before the SDK is initialised and
	 * replays them in init.
	 */
	public void onStart(Activity activity) {
		if (haveInterstitials)
			cbManager.onStart();
	}

	public void onStop(Activity activity) {
		if (haveInterstitials)
			cbManager.onStop();
	}

	public void onDestroy(Activity activity) {
		if (haveInterstitials) {
			cbManager.onDestroy();
		}
	}

	@Deprecated
	public static List<String> s2sProviders;
	
	/**
	 * Maps lowercase provider names to prototype adapters. The fetch loop never loads a prototype
	 * directly; it loads a copy from newInstance. Both spellings of the millennialmedia keys are
	 * registered so either spelling in the server config resolves.
	 */
	private void setupProviders() {
		adProviders.put("millenialmedia", fake? null : new MMAds());
		adProviders.put("millenialmedia-premium", fake? null : new MMAds(true));
		adProviders.put("millennialmedia", fake? null : new MMAds());
		adProviders.put("millennialmedia-premium", fake? null : new MMAds(true));
		adProviders.put("admob", fake? null : new AdMobAds());
		adProviders.put("adx", fake? null : new AdMobAds(true));
		adProviders.put("chartboost", fake? null : new ChartboostAds());
		adProviders.put("mopub", fake? null : new MoPubAds(MopubType.NORMAL));
		adProviders.put("mopub-video", fake? null : new MoPubAds(MopubType.VIDEO));
		adProviders.put("mopub-first", fake? null : new MoPubAds(MopubType.FIRST));
		// The w3i adapter is registered only on API level 9 (GINGERBREAD) or higher.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.GINGERBREAD) {
			adProviders.put("w3i", fake? null : new W3iAds());
		}
		adProviders.put("domob", fake? null : new DoMobInterstitial(this));
		// SmartMad is registered only when the activity requests a portrait orientation, and never
		// in fake mode.
		if (!fake && (adManagerCallback.getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || adManagerCallback.getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)) {
			adProviders.put("smartmad", fake? null : new SmartMadAds());
		}
		adProviders.put("inmobi", fake? null : new InMobiAds());
		adProviders.put("facebook", fake? null : new FBAds());
		adProviders.put("leadbolt", fake? null : new LeadBoltAds());
		adProviders.put("manage", fake? null : new ManageAds());
		adProviders.put("admarvel", fake? null : new AdMarvel());
		adProviders.put("torroza", fake? null : new TorrozaAds(false));
		adProviders.put("torroza-rtb", fake? null : new TorrozaAds(true));
		adProviders.put("applovin", fake? null : new ApplovinAds());
	}
	
	/**
	 * The lookup is case-insensitive because keys are stored lowercase. An unknown name throws
	 * IllegalArgumentException, and so does any name in fake mode, where every value is null.
	 */
	public void disableProvider(String providerName) {
		Ads adProvider = adProviders.get(providerName.toLowerCase());
		if (adProvider == null)
			throw new IllegalArgumentException(providerName + " does not exist.");
		adProvider.disable();
	}
	
	/**
	 * Returns the registered keys sorted case-insensitively, with the two mode labels in front.
	 * Because addFirst puts each new item at the head, GRID_ORDER ends up first, for example
	 * ["Grid defined", "All available", "admob", "adx", ...]. The misspelled millenialmedia
	 * aliases are dropped. S2S keys appear only after setupS2S has run.
	 */
	public String[] getAvailableProviders() {
		LinkedList<String> providerList = new LinkedList<String>(adProviders.keySet());
		Collections.sort(providerList, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareToIgnoreCase(o2);
			}
		});
		providerList.addFirst(ALL_AVAILABLE);
		providerList.addFirst(GRID_ORDER);
		providerList.remove("millenialmedia");
		providerList.remove("millenialmedia-premium");
		return providerList.toArray(new String[0]);
	}
	
	/**
	 * Keyed by lowercase provider name. setupS2S adds entries during each fetch.
	 */
	private final Map<String, Ads> adProviders = new HashMap<String, Ads>();

	private void logWithScene(String event, String scene) {
		logWithDurationAndScene(event, null, -1, 0L, scene);
	}

	/**
	 * Every event name is prefixed with "interstitial-" before use.
	 */
	private void logWithDurationAndScene(String event, String providerName, int index, long duration, String scene) {
		event = "interstitial-" + event;
		new StringBuilder("event = ").append(event);
		new StringBuilder("provider = ").append(providerName);
		new StringBuilder("index = ").append(index);
		new StringBuilder("duration = ").append(duration);
		new StringBuilder("scene = ").append(scene);
	}

	/**
	 * Takes adLock so that clearing cannot interleave with adLoaded claiming the slot or with
	 * showInterstitial reading it.
	 */
	private void resetCurrAdProvider() {
		adLock.lock();
		try {
			currAdProvider = null;
		} finally {
			adLock.unlock();
		}
	}

	/**
	 * Static and synchronized so concurrent adapters cannot initialise twice. The post-increment
	 * means only the call that sees 0 initialises; every later call sees 1 or more and skips.
	 */
	public static synchronized void initInMobi(boolean isDebug, Activity mainActivity, String key) {
		if (nInMobiInit++ <= 0) {
			InMobi.setLogLevel(isDebug ? InMobi.LOG_LEVEL.DEBUG : InMobi.LOG_LEVEL.NONE);
			InMobi.initialize(mainActivity, key);
		}
	}
	
	/**
	 * Minimum seconds between interstitials. A missing or unreadable cached config gives the
	 * JSONResponse default of 300.
	 */
	public long getAdFullScreenTimespan() {
		Activity activity= adManagerCallback.getActivity();
		JSONResponse jsonResponse = null;
		try {
			jsonResponse = Util.readJsonObject(activity, "jsonResponse", JSONResponse.class);
		} catch (IOException e) {

		}
		if (jsonResponse == null)
			jsonResponse = new JSONResponse();
		
		return jsonResponse.adFullScreenTimespan;
	}
	
	/**
	 * True only when interstitials are enabled and the cached provider list contains
	 * "o7interstitial". A missing file or a null list gives false.
	 */
	public static boolean shouldUseO7Interstitials(Activity activity) {
		if (!haveInterstitials)
			return false;
		JSONResponse jsonResponse = null;
		try {
			jsonResponse = Util.readJsonObject(activity, "jsonResponse", JSONResponse.class);
		} catch (IOException e) {

		}
		
		if (jsonResponse == null)
			return false;
		
		if (jsonResponse.fullPageAdProviders == null)
			return false;
		
		return jsonResponse.fullPageAdProviders.contains("o7interstitial");
	}

	/**
	 * Setting nShown back to 1 lets fetchInterstitial run again even if the loaded ad was never
	 * shown.
	 */
	private synchronized void resetShownFlag() {
		nShown = 1;
	}

	/**
	 * Registers an S2SInterstitial for each entry that parseS2SName accepts; entries it rejects
	 * with null are skipped. A key that is already present is overwritten with a new adapter on
	 * every fetch.
	 */
	private void setupS2S(List<String> s2sProviders) {
		if (s2sProviders != null) {
			for (String s2sProvider : s2sProviders) {
				String[] s2sParams = AdManager.parseS2SName(s2sProvider);
				if (s2sParams != null)
					adProviders.put((s2sParams[0] + ":" + s2sParams[1]).toLowerCase(), new S2SInterstitial(this, s2sParams[1], s2sParams[2], s2sParams[3]));
			}
		}
	}

	/**
	 * Class names of adapters already tried in the current pass. The set is persisted under
	 * "interstitial.lastAdProviders" so that "All available" mode keeps skipping them across
	 * restarts. It is replaced with an empty set after each full pass.
	 */
	private static Set<String> lastAdProviders;

	public boolean shouldIgnoreOnePerSessionRule() {
		return ignoreOnePerSessionRule;
	}
	
	/**
	 * Synchronized, so fetch threads started by repeated fetchAd calls run one after another, and
	 * each later one re-checks nShown and the timing. Runs on a worker thread and blocks in loadAd
	 * and Thread.sleep.
	 */
	private synchronized void fetchInterstitial(final int stopFetchingSnapshot, final boolean ignoreOnePerSessionRule,final String scene) {
		long now = System.currentTimeMillis();
		// lastFetchTime starts at 0, so the first call always resets nShown. Later, an ad loaded
		// more than 15 minutes ago and never shown no longer blocks a new fetch.
		if (now - lastFetchTime > FORCE_RELOAD_TIME_MILLIS)
			resetShownFlag();
		long lastAdShown = getLastAdShown();
		// Refuses to fetch within 1 s of the last show, or while a loaded ad is still waiting to
		// be shown (nShown == 0).
		if (now - lastAdShown < MIN_TIME_SINCE_LAST_SHOWN_MILLIS || nShown == 0)
			return;
		
		// Clears the old winner so that adLoaded from this fetch can claim the slot.
		resetCurrAdProvider();
	
		try {
			lastAdProviders = Util.readJsonObject(adManagerCallback.getActivity(), "interstitial.lastAdProviders", HashSet.class);
		} catch (IOException e) {

		}
		if (lastAdProviders == null)
			lastAdProviders = new HashSet<String>();
		
		JSONResponse jsonResponse = null;
		try {
			jsonResponse = Util.readJsonObject(adManagerCallback.getActivity(), "jsonResponse", JSONResponse.class);
		} catch (IOException e) {

		}
		if (jsonResponse == null)
			jsonResponse = new JSONResponse();
		
		// dontShowFullPageAdsOnSlowConnection defaults to true, so without a cached config a slow
		// connection blocks fetching.
		if (jsonResponse.dontShowFullPageAdsOnSlowConnection && !Connectivity.isFastConnection(adManagerCallback.getActivity()))
			return;
		
		this.ignoreOnePerSessionRule = ignoreOnePerSessionRule;
		
		if (!adManagerCallback.canShowInterstitial() && !adManagerCallback.isInDebugMode())
			return;

		// Enforces the configured gap unless the callback or debug mode waives it. Example: with a
		// timespan of 300, no fetch starts until 300000 ms after the last show.
		if (!adManagerCallback.ignoreInterstitialLoadInterval() && now - lastAdShown < (jsonResponse.adFullScreenTimespan * 1000L) && !adManagerCallback.isInDebugMode())
			return;

		// The preference selects the mode: GRID_ORDER keeps the server list, ALL_AVAILABLE tries
		// every registered key, and any other value is treated as a single provider name.
		String interstitialProvidersManualList = adManagerCallback.getPreferences().getString("interstitialProvidersManualList", GRID_ORDER);
		
		if (adManagerCallback.isInDebugMode()) {
			if (jsonResponse.fullPageAdProviders == null)
				jsonResponse.fullPageAdProviders = new ArrayList<String>();
			AdManager.addOrReplaceProviders(_s2sProviders, jsonResponse.fullPageAdProviders);
		}		
		// Runs before the manual override so that ALL_AVAILABLE, which copies
		// adProviders.keySet(), also includes the S2S keys.
		setupS2S(jsonResponse.fullPageAdProviders);

		if (! GRID_ORDER.equalsIgnoreCase(interstitialProvidersManualList)) {
			if (ALL_AVAILABLE.equalsIgnoreCase(interstitialProvidersManualList)) {
				jsonResponse.fullPageAdProviders = new ArrayList<String>(adProviders.keySet());
			} else  {
				jsonResponse.fullPageAdProviders = new ArrayList<String>();
				jsonResponse.fullPageAdProviders.add(interstitialProvidersManualList);
			}
		}
			
		// A negative timespan in the config turns interstitials off.
		if (jsonResponse.fullPageAdProviders == null || jsonResponse.fullPageAdProviders.size() == 0 || jsonResponse.adFullScreenTimespan < 0) {
			return;
		}
		
		try {
			fetchInProgress = true;
// The outer loop ends only through the labelled breaks: an ad loaded, the activity was paused, or
// stopFetching was called. When no provider fills, or the network is down, it sleeps for
// SLEEP_BETWEEN_CYCLES_SECONDS and starts another pass.
outerLoop:
			for (;;) {
				for (int i = 0; i < jsonResponse.fullPageAdProviders.size() && Util.isNetworkAvailable(adManagerCallback.getActivity()); i++) {
					// Checked before every provider so that pausing the activity or calling
					// stopFetching cancels the fetch quickly.
					if (!isResumed || nStopFetching > stopFetchingSnapshot)
						break outerLoop;
					
					String providerName = AdManager.normaliseProvider(jsonResponse.fullPageAdProviders.get(i));
					Ads adProvider = adProviders.get(providerName.toLowerCase());
					if (adProvider == null) {
						continue;
					}
					if (adProvider.disabled()) {
						new StringBuilder("Disabled interstitital: ").append(providerName.toLowerCase());
						continue;
					}
					// In ALL_AVAILABLE mode the skip set is keyed by class name. For example,
					// "mopub", "mopub-video" and "mopub-first" are all MoPubAds, so only the first
					// of them is tried in each pass.
					if (ALL_AVAILABLE.equalsIgnoreCase(interstitialProvidersManualList)) {
						if (lastAdProviders.contains(adProvider.getClass().getName()))
							continue;
					}
					// a provider that cannot fetch now ends this cycle
					if (!adProvider.canFetchNewAd())
						break;
	
					// A fresh copy carries no wasAdLoaded or adShown state from earlier loads. Its
					// own constructor can still disable it, for example when an ID is missing or
					// the age gate blocks it.
					Ads currProvider = adProvider.newInstance();
					if (currProvider.disabled()) {
						new StringBuilder("Disabled: ").append(currProvider);
						continue;
					}
					new StringBuilder("Trying adProvider ").append(currProvider.getName());
					// The class name is recorded and persisted before loading, so an attempt still
					// counts as tried if the load never returns.
					lastAdProviders.add(currProvider.getClass().getName());
					try {
						Util.ObjToJSON(adManagerCallback.getActivity(), "interstitial.lastAdProviders", lastAdProviders);
					} catch (IOException e) {

					}
					showMsg("Try interstitial " + currProvider.getName());
					long elapsed = System.currentTimeMillis();
					currProvider.setScene(scene);
					// Blocks this thread until the adapter calls adLoaded or adFailed, or until
					// AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT passes.
					currProvider.loadAd(i);
					// adLoaded has already stored the winner. nShown = 0 blocks further fetches
					// until it is shown, and lastFetchTime records when this attempt started.
					if (currAdProvider != null) {
						nShown = 0;
						lastFetchTime = elapsed;
						break outerLoop;
					}
				}
				lastAdProviders = new HashSet<String>();
				try {
					Thread.sleep(SLEEP_BETWEEN_CYCLES_SECONDS * 1000L);
				} catch (InterruptedException e) {
				}
			}
		} finally {
			fetchInProgress = false;
		}
		
		new StringBuilder("currAdProvider = ").append(currAdProvider == null ? null : currAdProvider.getName());
	}

	/**
	 * Debug mode only. The toast is posted to the main thread because callers run on the fetch
	 * thread, and one Toast instance is reused so messages replace each other.
	 */
	private void showMsg(final String msg) {
		if (adManagerCallback.isInDebugMode()) {
			adManagerCallback.getActivity();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (toast == null) {
						toast = Toast.makeText(adManagerCallback.getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
					}
					toast.setText(msg);
					toast.show();
				}
				});
		}
	}

	/**
	 * Runs under adLock so it cannot interleave with adLoaded or resetCurrAdProvider. It returns
	 * false while recording, offline, when the callback forbids a show outside debug mode, or when
	 * nothing has loaded. A fetch still running at that point is logged as "failed".
	 */
	private boolean showInterstitial(String scene) {
		adLock.lock();
		try {
			if (adManagerCallback.isRecording())
				return false;

			if (!Util.isNetworkAvailable(adManagerCallback.getActivity())) {
				return false;
			}
			if (!adManagerCallback.canShowInterstitial() && !adManagerCallback.isInDebugMode()) {
				return false;
			}
	
			if (currAdProvider == null) {
				if (fetchInProgress) {
					logWithScene("failed", scene);
				}
				return false;
			}
	
			// When the adapter refuses to show, currAdProvider is kept, so a later call can retry
			// the same ad.
			if (!currAdProvider.showAd()) {
				return false;
			}
	
			currAdProvider.logShownEvent(scene);
	
			++nShown;
			
			setLastAdShown();
			// In debug mode the adapter stays current. Adapters that count their shows in adShown
			// still refuse a second display.
			if (!adManagerCallback.isInDebugMode())
				resetCurrAdProvider();
			return true;
		} finally {
			adLock.unlock();
		}
	}

	/**
	 * commit() writes synchronously, so the timestamp is on disk before interstitialShown() is
	 * called. The key must stay the same as the one read in getLastAdShown.
	 */
	private void setLastAdShown() {
		SharedPreferences.Editor editor = adManagerCallback.getActivity().getSharedPreferences("prefs", 0).edit();
		editor.putLong("Interstital.lastInterstitialShown", System.currentTimeMillis());
		editor.commit();
		adManagerCallback.interstitialShown();
	}

	/**
	 * Returns 0 when no ad has ever been shown, so the 1 s and timespan checks pass on first use.
	 */
	public long getLastAdShown() {
		return adManagerCallback.getActivity().getSharedPreferences("prefs", 0).getLong("Interstital.lastInterstitialShown", 0);
	}
	
	public void fetchAd() {
		fetchAd(false);
	}
	
	public void fetchAdWithScene(String scene) {
		fetchAd(false, scene);
	}
	
	public void fetchAd(final boolean ignoreOnePerSessionRule) {
		fetchAd(ignoreOnePerSessionRule, null);
	}
	
	/**
	 * Each call starts a new thread and returns at once. Because fetchInterstitial is
	 * synchronized, overlapping calls queue up rather than run in parallel.
	 */
	public void fetchAd(final boolean ignoreOnePerSessionRule, final String scene) {
		if (!haveInterstitials)
			return;

		new Thread() {
			@Override
			public void run() {
				// nStopFetching is read when the thread starts, so a stopFetching call made before
				// that moment does not cancel this fetch.
				fetchInterstitial(nStopFetching, ignoreOnePerSessionRule, scene);
			}
		}.start();
	}

	public void stopFetching() {
		++nStopFetching;
	}

	public boolean showAd() {
		return showAdWithScene(null);
	}

	public boolean showAdWithScene(String scene) {
		return !haveInterstitials ? false : showInterstitial(scene);
	}
	
	/**
	 * Always false.
	 */
	public boolean hasReturned(Intent intent) {
		return false;
	}

	public void hideAd() {
		if (!haveInterstitials)
			return;
		if (currAdProvider != null)
			currAdProvider.hideAd();
	}

	/**
	 * False when interstitials are disabled or nothing has loaded; otherwise the adapter decides.
	 */
	public boolean haveAd() {
		return (!haveInterstitials || currAdProvider == null) ? false : currAdProvider.haveAd();
	}
	
	/**
	 * Runs on its own thread and holds adLock while it invalidates the current ad. The fetch it
	 * starts blocks in resetCurrAdProvider until this lock is released. Only FBAds overrides
	 * invalidate, which resets nShown; for the other adapters nShown may still be 0, and then the
	 * new fetch returns early.
	 */
	public void ageGateForceLoadNewAd() {
		new Thread() {
			@Override
			public void run() {
				adLock.lock();
				try {
					if (currAdProvider == null)
						return;

					currAdProvider.invalidate();

					fetchAd();
				} finally {
					adLock.unlock();
				}
			}
		}.start();
	}

	private boolean isTestMode() {
		return adManagerCallback.getAdManager().runAdsInTestMode();  
	}

	/**
	 * Shape of the cached server config. When the file is missing, these defaults apply: 300 s
	 * between ads, no ads on slow connections, and no provider list.
	 */
	private static class JSONResponse implements NonObfuscatable {
		public List<String> fullPageAdProviders;
		public long adFullScreenTimespan = 300L;
		public boolean dontShowFullPageAdsOnSlowConnection = true;
	}
	
	/**
	 * Contract for one network adapter. newInstance returns a fresh copy with the same settings.
	 * loadAd blocks the caller until the load resolves. fetchAd starts the request and must end in
	 * adLoaded or adFailed. showAd returns true only when it starts a display.
	 */
	interface Ads {
		String getName();
		String getStatsName();
		Ads newInstance();
		boolean canFetchNewAd();
		void loadAd(int index);
		void fetchAd();
		boolean showAd();
		boolean haveAd();
		void hideAd();
		boolean disabled();
		void disable();
		void invalidate();
		void logShownEvent(String scene);
		void logClickedEvent();
		void logClosedEvent();
		void setScene(String scene);
	}
	
	/**
	 * Implements the blocking load handshake. loadAd waits on loadCond, and adLoaded and adFailed
	 * signal it; they also record load stats once per attempt and let the first successful adapter
	 * claim currAdProvider.
	 */
	abstract class BaseAd implements Ads {
		private boolean disabled;
		private Lock loadLock = new ReentrantLock();
		private Condition loadCond = loadLock.newCondition();
		/**
		 * Set only by the adapter that claimed currAdProvider, so a late load from an adapter that
		 * lost does not make it showable.
		 */
		protected boolean wasAdLoaded;
		/**
		 * Show counter used by the adapters' "adShown++ <= 0" checks. Only the call that sees 0
		 * displays; every later call sees 1 or more and returns false.
		 */
		protected int adShown;
		/**
		 * Zero means no load is pending. The first of adLoaded and adFailed clears it, so stats
		 * are recorded once even if a timeout and an SDK callback both fire.
		 */
		private long loadStartMillis;
		private String scene;
		/**
		 * Position in the provider list, used in stats names such as "interstitial:FBAds:3".
		 */
		private int index;
		
		@Override
		public boolean canFetchNewAd() {
			return true;
		}
		
		@Override
		public String getName() {
			return getClass().getSimpleName();
		}
		
		@Override
		public String getStatsName() {
			return "interstitial:" + getName() + ":" + index;
		}

		@Override
		public void loadAd(int index){
			this.index = index;
			loadLock.lock();
			try {
				adManagerCallback.getActivity();
				logWithScene("requested", scene);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The timer starts on the main thread just before the SDK request, so the
						// measured time excludes the wait for the handler.
						loadStartMillis = System.currentTimeMillis();
						fetchAd();
					}
				});

				try {
					if (!loadCond.await(AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS))
						adFailed(2);
				} catch (InterruptedException e) {

				}
			} finally {
				loadLock.unlock();
			}
		}

		/**
		 * Records the load time, capped at the refresh timeout, under the adapter's monitor. It
		 * then claims currAdProvider only if it is still empty, so the first success wins, and
		 * finally wakes loadAd.
		 */
		public void adLoaded() {
			new StringBuilder("adLoaded, provider = ").append(getName());

			synchronized(this) {
				if (loadStartMillis != 0) {
					long elapsedTime = System.currentTimeMillis() - loadStartMillis;
					loadStartMillis = 0;
					adManagerCallback.getAdManager().updateStats(getStatsName(), 0,
							elapsedTime < AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT ? 
									elapsedTime : AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT);
					logWithDuration("loaded", elapsedTime);
				}
			}

			adLock.lock();
			try {
				if (currAdProvider == null) {
					currAdProvider = this;
					showMsg("Loaded interstitial " + getName());
					adManagerCallback.interstitialLoaded();
					wasAdLoaded = true;
				}
			} finally {
				adLock.unlock();
			}

			loadLock.lock();
			try {
				loadCond.signal();
			} finally {
				loadLock.unlock();
			}
		}

		/**
		 * Callers pass 1 for a no-fill result, 2 for a timeout and 3 for other errors. The stats
		 * are written only while a load is pending, and loadAd is always woken.
		 */
		public void adFailed(int errorReason) {
			new StringBuilder("adFailed, provider = ").append(getName());
			
			synchronized(this) {
				if (loadStartMillis != 0) {
					long elapsedTime = System.currentTimeMillis() - loadStartMillis;
					loadStartMillis = 0;
					adManagerCallback.getAdManager().updateStats(getStatsName(), errorReason, 
							elapsedTime < AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT ?
									elapsedTime : AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT);
					logWithDuration("load-failed", elapsedTime);
				}
			}
			showMsg("Failed interstitial " + getName());
			loadLock.lock();
			try {
				loadCond.signal();
			} finally {
				loadLock.unlock();
			}
		}
		
		@Override
		public void hideAd() {
		}
		
		@Override
		public boolean disabled() {
			return disabled;
		}
		
		@Override
		public void disable() {
			disabled = true;
		}
		
		@Override
		public void invalidate() {
		}

		@Override
		public void logShownEvent(String scene) {
			logWithScene("shown", scene);
		}
		
		@Override
		public void logClickedEvent() {
			log("clicked");
		}
		
		@Override
		public void logClosedEvent() {
			log("closed");
		}
		
		/**
		 * Every adapter event goes to the outer logger with this adapter's name and list index.
		 */
		private void log(String event) {
			logWithDuration(event, 0L);
		}
		
		private void logWithScene(String event, String scene) {
			logWithDurationAndScene(event, 0L, scene);
		}

		private void logWithDuration(String event, long duration) {
			logWithDurationAndScene(event, duration, null);
		}
		
		private void logWithDurationAndScene(String event, long duration, String scene) {
			Interstitial.this.logWithDurationAndScene(event, getName(), index, duration, scene);
		}
		
		@Override
        public void setScene(String scene) {
			this.scene = scene;
		}
	}
	
	@SuppressWarnings("unchecked")
	private class AdMobAds extends BaseAd implements Ads {
		private com.google.android.gms.ads.InterstitialAd interstitial;
		boolean adx;
		
		/**
		 * Without an argument this is the plain AdMob adapter; the adx variant disables itself
		 * when it has no AdX unit ID.
		 */
		AdMobAds() {
			this(false);
		}
		
		private boolean haveID() {
			return AdParams.AdMob.adXInterstitialID != null;
		}
		
		AdMobAds(boolean adx) {
			this.adx = adx;
			if (adx && !haveID())
				disable();
		}
		
		@Override
		public AdMobAds newInstance() {
			return new AdMobAds(adx);
		}
		
		@Override
		public void fetchAd() {
			Activity activity = adManagerCallback.getActivity();
			interstitial = new com.google.android.gms.ads.InterstitialAd(activity);
			if (adx)
				interstitial.setAdUnitId(AdParams.AdMob.adXInterstitialID);
			else
				interstitial.setAdUnitId(AdParams.AdMob.interstitialLicenceKey);
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {

					adLoaded();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					adFailed(errorCode == AdRequest.ERROR_CODE_NO_FILL ? 1 : 3);
				}

				@Override
				public void onAdClosed() {
					logClosedEvent();
				}

				@Override
				public void onAdLeftApplication() {
					logClickedEvent();
				}

				@Override
				public void onAdOpened() {

				}
			});
			Bundle bundle = new Bundle();

			// Marks the request as child-directed when the ad manager asks for child-safe ads.
			if (adManagerCallback.getAdManager().useCMAds()) {
				bundle.putInt("tag_for_child_directed_treatment", 1);
			}
			AdMobExtras extras = new AdMobExtras(bundle);
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			adRequestBuilder.addNetworkExtras(extras);

			// Test mode registers this device's hashed ID so the SDK serves test ads.
			if (adManagerCallback.getAdManager().runAdsInTestMode()) {
				adRequestBuilder.addTestDevice(AmAdProvider.getAndSetDeviceIdinMD5());     
			}

			AdRequest adRequest = adRequestBuilder.build();
        	interstitial.loadAd(adRequest);
		}

		/**
		 * Requires the SDK to report the ad loaded, then uses the post-increment: the first call
		 * sees 0 and shows, and a second call sees 1 and returns false.
		 */
		public boolean showAd() {
    		if (interstitial.isLoaded() && adShown++ <= 0) {
    			adManagerCallback.logEvent("FullPageAdShown", "adProvider", "admob");
    			interstitial.show();
    			return true;
    		}
    		return false;
		}
	 
		public boolean haveAd() {
			return interstitial.isLoaded() && adShown <= 0;
		}
		
		@Override
		public String getName() {
			// Gives the variant its own name, for example "AdMobAds-adx", so stats and logs keep
			// the two apart.
			return super.getName() + (adx ? "-adx" : "");
		}
	}
	
	@SuppressWarnings("unchecked")	
	private class MMAds extends BaseAd implements RequestListener, Ads {
		private MMInterstitial adView;
		private boolean premium;
		
		@Override
		public MMAds newInstance() {
			return new MMAds(premium);
		}
		
		private boolean havePremium() {
			return AdParams.MillennialMedia.interstitialIDPremium != null;
		}
		
		MMAds() {
			this(false);
		}
		
		MMAds(boolean premium) {
			if (premium && !havePremium())
				disable();
			this.premium = premium;
		}
		@Override
		public void fetchAd() {
			if (adManagerCallback.getAdManager().isInDebugMode()) {
				MMSDK.setLogLevel(2);
			} else {
				MMSDK.setLogLevel(0);
			}
			
			Activity activity = adManagerCallback.getActivity();
			adView = new MMInterstitial(activity);
			if (adManagerCallback.getAdManager().runAdsInTestMode()) {
				adView.setApid("28911");
			}
			else {
				adView.setApid(premium ? AdParams.MillennialMedia.interstitialIDPremium : AdParams.MillennialMedia.interstitialID);
			}
			if (adView.isAdAvailable())
				requestCompleted(adView);
			else {
				adView.setListener(this);
				adView.fetch();
			}
		}

		/**
		 * Shows only a cached ad, and only once per adapter instance.
		 */
		public boolean showAd() {
    		if (adView.isAdAvailable() && adShown++ <= 0) {
    			adManagerCallback.logEvent("FullPageAdShown", "adProvider", "millennialmedia");
    			adView.display();
    			return true;
    		}
    		return false;
		}
	 
		public boolean haveAd() {
			return adView.isAdAvailable() && adShown <= 0;
		}
		
		@Override
		public String getName() {
			return super.getName() + (premium ? "-premium" : "");
		}
		
		// Millennial
		
		@Override
		public void MMAdOverlayLaunched(MMAd ad) {
		}

		@Override
		public void MMAdOverlayClosed(MMAd ad) {
			logClosedEvent();
		}

		@Override
		public void MMAdRequestIsCaching(MMAd ad) {
		}

		@Override
		public void onSingleTap(MMAd ad) {
			logClickedEvent();
		}
		
		@Override
		public void requestCompleted(MMAd ad) {
			adLoaded();			
		}

		@Override
		public void requestFailed(MMAd ad, MMException e) {
			adFailed(e.getCode() == 14 ? 1 : 3);			
		}		
	}

	@SuppressWarnings("unchecked")
	private class SmartMadAds extends BaseAd {
		private SMAdInterstitial ad;
		private int orientation;
		private Lock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();
		
		@Override
		public SmartMadAds newInstance() {
			return new SmartMadAds();
		}
		
		public SmartMadAds() {
			if (!haveID())
				disable();
		}
		
		@Override
		public void fetchAd() {
			// The requested orientation is saved so it can be restored if the ad changes it while
			// on screen.
			Activity activity = adManagerCallback.getActivity();
			orientation = activity.getRequestedOrientation();
			SmartMadProvider.setupSDK(adManagerCallback);
			ad = new SMAdInterstitial(activity, AdParams.SmartMad.interstitialID, 0);
			ad.setSMAdInterstitialListener(new SMAdInterstitialListener() {

				@Override
				public void onAttachedToScreen(SMAdInterstitial ad) {
					AdManager.AdManagerCallback a = adManagerCallback;
					a.incMenuDisabled();
					a.softPause();
					Interstitial.this.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "smartmad");
				}

				@Override
				public void onClickAd() {
					logClickedEvent();
				}

				@Override
				public void onDetachedFromScreen(SMAdInterstitial ad) {
					AdManager.AdManagerCallback a = adManagerCallback;
		            if (a.getActivity().getRequestedOrientation() != orientation)
		            	a.getActivity().setRequestedOrientation(orientation);
					a.decMenuDisabled();
					a.softResume();
					logClosedEvent();
				}

				@Override
				public void onFailedToReceiveAd(SMAdInterstitial ad,
						SMRequestEventCode errCode) {
					if (ad != SmartMadAds.this.ad)
						return;
					new StringBuilder("errorCode = ").append(errCode);
					adFailed(errCode == SMRequestEventCode.NO_FILL ? 1 : 3);
				}

				@Override
				public void onLeaveApplication(SMAdInterstitial ad) {
					
				}

				@Override
				public void onReceiveAd(SMAdInterstitial ad) {
					if (ad != SmartMadAds.this.ad)
						return;
					adLoaded();
				}				
			});
			ad.requestAd();
		}
		
		@Override
		public boolean showAd() {
    		// Displays only when this adapter won the load and still holds currAdProvider, and
    		// only once.
    		if (ad != null && currAdProvider == this && wasAdLoaded && adShown++ <= 0) {
    			ad.show();
    			return true;
    		}
			return false;
		}

		@Override
		public boolean haveAd() {
    		return ad != null && currAdProvider == this;
		}
		
		private boolean haveID() {
			return AdParams.SmartMad.interstitialID != null;
		}
	}

	@SuppressWarnings("unchecked")
    private class ChartboostAds extends BaseAd {
        private Lock lock = new ReentrantLock();
        private Condition cond = lock.newCondition();
        private CBError.CBImpressionError error;
        AdManager.OnBackPressedListener bpl = new AdManager.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                Chartboost.onBackPressed();     // close the ad
                return true;
            }
        };
        
        private ChartboostAds() {
        }

        @Override
        public ChartboostAds newInstance() {
            return new ChartboostAds();
        }

        /**
         * While a Chartboost ad is on screen this returns false, and the fetch loop then ends the
         * current pass.
         */
        @Override
        public boolean canFetchNewAd() {
            return cbManager.canFetchNewAd();
        }

        @Override
        public void fetchAd() {
            if (!cbManager.isStarted()) {
                adFailed(3);
            } else {
            	cbManager.init();
                class RequestState {
                    boolean requestCompleted;
                }
                // Flag for a callback that arrives before the waiting thread takes the lock;
                // without it, that thread would wait the full timeout.
                final RequestState requestState = new RequestState();
                Chartboost.setDelegate(new ChartboostDelegate() {
                    private int nShouldRequest;
                    @Override
                    public void didCacheInterstitial(String location) {
                        lock.lock();
                        try {
                            requestState.requestCompleted = true;
                            cond.signal();
                        } finally {
                            lock.unlock();
                        }
                    }
                    @Override
                    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError e) {
                        new StringBuilder("didFailToLoadInterstitial::").append(e.toString());
                        error = e;
                        lock.lock();
                        try {
                            requestState.requestCompleted = true;
                            cond.signal();
                        } finally {
                            lock.unlock();
                        }
                    }

                    @Override
                    public void didCloseInterstitial(String location) {
                        closeInterstitial();
                    }

                    @Override
                    public void didClickInterstitial(String location) {
                        logClickedEvent();
                    }

            		@Override
            		public boolean shouldDisplayInterstitial(String location) {
            			return true;
            		}

                    // Allows only the first request made through this delegate.
                    @Override
                    public boolean shouldRequestInterstitial(String location) {
                        return nShouldRequest++ == 0;
                    }

                    @Override
                    public void didDismissInterstitial(String location) {
                    	closeInterstitial();
                    }

                    public boolean shouldRequestMoreApps(String location) {
                        return false;
                    }

                    public boolean shouldDisplayMoreApps(String location) {
                        return false;
                    }

                    public void didFailToRecordClick(String location, CBError.CBClickError aError) {
                    	closeInterstitial();
                    }
                });
                // An interstitial already cached counts as loaded at once. Otherwise a separate
                // thread waits for the cache result, so the main thread is not blocked.
                if (Chartboost.hasInterstitial("Default")) {
                    adLoaded();
                } else {
                    Chartboost.cacheInterstitial("Default");
                    new Thread() {
                        public void run() {
                            boolean timedOut = false;
                            lock.lock();
                            try {
                                if (!requestState.requestCompleted
                                        && !cond.await(AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                                    timedOut = true;
                                }
                            } catch (InterruptedException e) {

                            } finally {
                                lock.unlock();
                            }

                            // The outcome comes from hasInterstitial, not from which callback
                            // fired. A timeout gives code 2, NO_AD_FOUND gives 1, and any other
                            // error 3.
                            if (Chartboost.hasInterstitial("Default")) {
                                adLoaded();
                            } else {
                                adFailed(timedOut ? 2 : 
                                    (error == CBError.CBImpressionError.NO_AD_FOUND) ? 1 : 3);
                            }
                        }
                    }.start();
                }
            }
        }
        
        /**
         * Does its work only while cbManager counts an ad as shown. When close, dismiss and
         * click-failure callbacks all arrive, the first one undoes what showAd set up and the rest
         * do nothing.
         */
        private void closeInterstitial() {
        	if (cbManager.isAdShown()) {
	        	logClosedEvent();
                AdManager.AdManagerCallback a = adManagerCallback;
                a.setOnBackPressedListener(new AdManager.OnBackPressedListener() {
    	        	public boolean onBackPressed() {
    	        		return false;
    	        	}					
    			});
	        	a.removeOnBackPressedListener(bpl);
				a.decMenuDisabled();
				a.softResume();
	        	cbManager.adHidden();
        	}
        }

        /**
         * Pairs with closeInterstitial. The back-press routing, menu disabling, soft pause and
         * cbManager count set here are all undone there.
         */
        @Override
        public boolean showAd() {
    		if (!cbManager.isInitialised())
    			return false;
            AdManager.AdManagerCallback a = adManagerCallback;
            if (Chartboost.hasInterstitial("Default") && adShown++ <= 0) {
                Chartboost.showInterstitial("Default");  //immediately show the ad
                a.setOnBackPressedListener(new AdManager.OnBackPressedListener() {
                    public boolean onBackPressed() {
                        return bpl.onBackPressed();
                    }
                });
                a.addOnBackPressedListener(bpl);
                a.incMenuDisabled();
                a.softPause();
                Interstitial.this.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "chartboost");
                cbManager.adShown();
                return true;
            }
            return false;
        }

        @Override
        public boolean haveAd() {
    		if (!cbManager.isInitialised())
    			return false;
    		return Chartboost.hasInterstitial("Default") && adShown <= 0;
        }
        
        @Override
        public void hideAd() {
      		if (!cbManager.isInitialised())
        			return;
        		Chartboost.onBackPressed();     // close the ad
        }
    }
    
    @SuppressWarnings("unchecked")
    private class LeadBoltAds extends BaseAd implements Ads, AppModuleListener {
        private static final String TAG = "LeadboltInterstitial";
        int nModuleLoaded;
        
        private LeadBoltAds() {
        }
        
        @Override
        public LeadBoltAds newInstance() {
            return new LeadBoltAds();
        }
        
        @Override
        public boolean canFetchNewAd() {
            return lbManager.canFetchNewAd();
        }

        /**
         * AppTracker calls run on the UI thread. The adapter registers itself as listener before
         * caching starts, so onModuleCached reaches adLoaded.
         */
        @Override
        public void fetchAd() {
        	final Activity main = adManagerCallback.getActivity();
            main.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                	LeadboltSessionManager.init(adManagerCallback);
                	LeadboltSessionManager.setInterstitialListener(LeadBoltAds.this);
                    AppTracker.loadModuleToCache(main.getApplicationContext(), AdParams.LeadBolt.interstitialPosition);
                }
            });
        }
        
        /**
         * Shows only after this adapter won the load, and only once. The module itself is loaded
         * on the UI thread.
         */
        public boolean showAd() {
        	boolean showAd = false;
    		if (wasAdLoaded) {
				if (adShown++ <= 0) {
					new StringBuilder("showAd count: ").append(adShown).append(" <<<");
	        		adManagerCallback.logEvent("FullPageAdShown", "adProvider", "leadbolt");
					final Activity main = adManagerCallback.getActivity();
					main.runOnUiThread(new Runnable() {
		                
		                @Override
		                public void run() {
		                	
		                    AppTracker.loadModule(main.getApplicationContext(), AdParams.LeadBolt.interstitialPosition);
		                }
		            });
					showAd = true;
				}
				else {
					new StringBuilder("Leadbolt showAd() adShown count is bigger than 0 returning: ").append(adShown - 1);
				}
        	}
    		return showAd;
        }
        
        @Override
        public boolean haveAd() {
        	new StringBuilder("Leadbolt adShown: ").append(adShown);
    		return adShown <= 0 ? wasAdLoaded : false;
        }
        
        /**
         * Only the first load counted on this instance marks lbManager as showing; onModuleClosed
         * decrements both counters.
         */
        @Override
        public void onModuleLoaded(String moduleName) {
        	nModuleLoaded++;
        	new StringBuilder("onModuleLoaded: ").append(nModuleLoaded);
        	if (nModuleLoaded == 1) {
                lbManager.adShown();
        	}
        }
        
        @Override
        public void onMediaFinished(boolean ViewCompleted) { 
        	new StringBuilder("ViewCompleted: ").append(ViewCompleted);
        }
        
        @Override
        public void onModuleFailed(String moduleName, String error, boolean cached) {
        	new StringBuilder("onModuleFailed: ").append(moduleName).append("  error: ").append(error).append(" cached: ").append(cached);
    		// A "no fill" message maps to failure code 1; any other message, or null, maps to 3.
    		if (error != null && error.equals("no fill")) {
    			adFailed(1);
    		} else {
    			adFailed(3);
    		}
        }
        
        @Override
        public void onModuleClosed(String moduleName) {
        	nModuleLoaded--;
            new StringBuilder("onModuleClosed: ").append(nModuleLoaded);
            lbManager.adHidden();
            logClosedEvent();
        }
        
        @Override
        public void onModuleCached(String moduleName) {
        	adLoaded();
        }
        
        @Override
        public void onModuleClicked(String moduleName) {
        	new StringBuilder("onModuleClicked: ").append(moduleName);
        	logClickedEvent();
        }
    }

	@SuppressWarnings("unchecked")
	private class FBAds extends BaseAd implements InterstitialAdListener, Ads {
		private InterstitialAd interstitial;
		
		@Override
		public FBAds newInstance() {
			return new FBAds();
		}
		private boolean haveID() {
			return AdParams.FBAds.interstitialID != null;
		}
		
		FBAds() {
    		int ageGate = adManagerCallback.getAdManager().getAgeGateState();
			if (!haveID())
				disable();
			else if (ageGate == AdManager.AGE_GATE_FAILED) {
				disable();
			} else if (adManagerCallback.getAdManager().isAgeGateOptIn() && ageGate != AdManager.AGE_GATE_PASSED) {
				disable();
			}
		}

		@Override
		public void fetchAd() {
			Activity activity = adManagerCallback.getActivity();
            if (adManagerCallback.getAdManager().runAdsInTestMode()) {
                String testID = FBAdProvider.getTestID(activity);
                if (testID != null)
                    AdSettings.addTestDevice(testID);
            }
			// Uses the 728x90 unit on screens at least 728 units wide when that ID exists; for
			// example, adWidthLP 800 picks it, and 400 picks the default ID.
			interstitial = new InterstitialAd(activity, adWidthLP >= 728 && AdParams.FBAds.interstitial728x90ID != null ? 
					AdParams.FBAds.interstitial728x90ID : AdParams.FBAds.interstitialID);
			interstitial.setAdListener(this);
			interstitial.loadAd();
		}
		
		public boolean showAd() {
			boolean ret;
			// The assignment inside the condition makes the returned value true exactly when a
			// display starts.
			if (ret = wasAdLoaded && adShown++ <= 0) {
	        	adManagerCallback.logEvent("FullPageAdShown", "adProvider", "facebook");
				interstitial.show();
			}
			return ret;
		}
		
		@Override
		public boolean haveAd() {
    		return adShown > 0 ? false : wasAdLoaded;
		}
		
		@Override
		public void onError(Ad ad, AdError e) {
			new StringBuilder("onError = ").append(e.getErrorMessage());
			adFailed(e == AdError.NO_FILL ? 1 : 3);
		}

		@Override
		public void onAdLoaded(Ad ad) {
			adLoaded();
		}

		@Override
		public void onInterstitialDisplayed(Ad ad) {
		}

		/**
		 * The SDK interstitial is destroyed on dismissal, so it cannot be shown again.
		 */
		@Override
		public void onInterstitialDismissed(Ad ad) {
		    interstitial.destroy();
			logClosedEvent();
		}

		@Override
		public void onAdClicked(Ad ad) {
			logClickedEvent();
		}

		/**
		 * Resets the outer nShown flag, which lets ageGateForceLoadNewAd start a real fetch.
		 */
		@Override
		public void invalidate() {
			resetShownFlag();
		}
	}
    
    @SuppressWarnings("unchecked")
    private class ManageAds extends BaseAd implements PopupAdListener {
        private PopupAd interstitial;
        
        private boolean haveID() {
            return AdParams.Manage.interstitialId != null;
        }
        
        ManageAds() {
            if (!haveID())
                disable();
        }

        @Override
        public ManageAds newInstance() {
            return new ManageAds();
        }

        @Override
        public void fetchAd() {
        	String adId = adManagerCallback.getAdManager().runAdsInTestMode() ? AdParams.Manage.testInterstitialId : AdParams.Manage.interstitialId;
            interstitial = new PopupAd(adManagerCallback.getActivity(), adId);
            if (adManagerCallback.getAdManager().runAdsInTestMode())
            	interstitial.setCountry("us");
            interstitial.setPopupAdListener(this);
            interstitial.load();
        }
        
        @Override
        public boolean showAd() {
    		// Shows only after this adapter won the load, and only once.
    		if (wasAdLoaded && adShown++ <= 0) {
                adManagerCallback.logEvent("FullPageAdShown", "adProvider", "manage");
                interstitial.presentAd();
                return true;
    		}
    		return false;
        }
        
        @Override
        public boolean haveAd() {
    		return adShown > 0 ? false : wasAdLoaded;
        }
        
        @Override
        public void popoverDidFailToLoadWithError(Exception exception) {
            adFailed(3);
        }
        
        @Override
        public void didCacheInterstitial() {
            adLoaded();
        }

        @Override
        public void willAppear() {
        }

        @Override
        public void willDisappear(PopupAdListener.DisappearReason reason) {
            new StringBuilder("reason: ").append(reason);
            logClosedEvent();
        }

        @Override
        public void onRewardedAdFinished() {
        }
    }
	
    @SuppressWarnings("unchecked")
    private class ApplovinAds extends BaseAd implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {
        private AppLovinAd appLovinAd;
        private static final String TAG = "applovin";
        
        @Override
        public Ads newInstance() {
            return new ApplovinAds();
        }

        /**
         * Initialises the SDK on every fetch and requests the next interstitial; this adapter
         * receives the load callbacks.
         */
        @Override
        public void fetchAd() {
            AppLovinSdk.initializeSdk(adManagerCallback.getActivity());
            final AppLovinSdk appLovinSDK = AppLovinSdk.getInstance(adManagerCallback.getActivity());
            appLovinSDK.getSettings().setVerboseLogging(adManagerCallback.isInDebugMode());
            new StringBuilder("AppLovin SDK hash: ").append(appLovinSDK.hashCode());
            appLovinSDK.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
        }
        
        /**
         * Needs both a held ad object and a won load. The dialog is created at show time and
         * renders the ad it received.
         */
        @Override
        public boolean showAd() {
        	synchronized (this) {
				if (appLovinAd == null)
					return false;
			}
    		if (wasAdLoaded && adShown++ <= 0) {
    	        AppLovinInterstitialAdDialog aid = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(adManagerCallback.getActivity()), adManagerCallback.getActivity());
    	        aid.setAdDisplayListener(this);
    	        aid.setAdClickListener(this);
    	        aid.showAndRender(appLovinAd);
                adManagerCallback.logEvent("FullPageAdShown", "adProvider", "applovin");
                return true;
    		}
    		return false;
        }
        
        @Override
        public boolean haveAd() {
    		return adShown > 0 ? false : wasAdLoaded;
        }
        
        /**
         * The held ad is cleared once displayed, so the same object is never rendered twice. Menus
         * are disabled and the app is soft-paused until adHidden undoes both.
         */
        @Override
		public void adDisplayed(AppLovinAd ad) {
			synchronized (this) {
				appLovinAd = null;
			}
            AdManager.AdManagerCallback a = adManagerCallback;
            a.incMenuDisabled();
            a.softPause();
            adManagerCallback.logEvent("FullPageAdShown", "adProvider", "smartmad");
		}

		@Override
		public void adHidden(AppLovinAd ad) {
			synchronized (this) {
				appLovinAd = null;
			}
	        AdManager.AdManagerCallback a = adManagerCallback;
			a.decMenuDisabled();
			a.softResume();
			logClosedEvent();
		}
        
        @Override
		public void adReceived(AppLovinAd ad) {
			synchronized (this) {
				appLovinAd = ad;
			}
			adLoaded();
		}
        
        @Override
		public void failedToReceiveAd(int errCode) {
			synchronized (this) {
				appLovinAd = null;
			}
			if (errCode == 204)
				adFailed(1);
			else if (errCode == -102)
				adFailed(2);
			else
				adFailed(0);
		}

		@Override
		public void adClicked(AppLovinAd ad) {
			logClickedEvent();
		}
    }

	
	@SuppressWarnings("unchecked")
	private class W3iAds extends BaseAd implements OnAdEvent, Ads {
		private Lock lock = new ReentrantLock();
		Condition cond = lock.newCondition();
		@Override
		public W3iAds newInstance() {
			return new W3iAds();
		}
		
		/**
		 * The fetch is posted to the session manager and then starts the timeout thread. If no
		 * event arrives within the refresh timeout, the load fails with code 2.
		 */
		@Override
		public void fetchAd() {
			adManagerCallback.getW3iSessionManager().enable();
			adManagerCallback.getActivity();
			adManagerCallback.getW3iSessionManager().post(new Runnable() {
				@Override
				public void run() {
					MonetizationManager.fetchAd(adManagerCallback.getActivity(), NativeXAdPlacement.Game_Launch, W3iAds.this);
					
					// We "simulate" a timeout

					new Thread() {
						public void run() {
							lock.lock();
							try {
								if (!cond.await(AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS))
									adFailed(2);
							} catch (InterruptedException e) {
								
							} finally {
								lock.unlock();
							}
						}
					}.start();
				}
			});
		}
		
		@Override
		public boolean showAd() {
			if (adShown++ <= 0 && wasAdLoaded) {
				adManagerCallback.getActivity();
				MonetizationManager.showAd(adManagerCallback.getActivity(), NativeXAdPlacement.Game_Launch, W3iAds.this);
				adManagerCallback.logEvent("FullPageAdShown", "adProvider", "w3i");
				return true;
			}
			return false;
		}
		
		@Override
		public boolean haveAd() {
			return adShown <= 0;
		}
		
		/**
		 * Maps SDK events to load results and logging. Every event signals cond, including dismiss
		 * and click events, so the timeout thread stops at the first event of any kind.
		 */
		@Override
		public void onEvent(AdEvent eventType, String message) {
			new StringBuilder("Ad Event =  ").append(eventType);
			new StringBuilder("message =  ").append(message);
			lock.lock();
			try {
				switch (eventType)  {
				case ALREADY_FETCHED:
					adLoaded();
					break;
				case DISMISSED:
					logClosedEvent();
					break;
				case ERROR:
					adFailed(3);
					break;
				case FETCHED:
					adLoaded();
					break;
				case NO_AD:
					adFailed(1);
					break;
				case USER_NAVIGATES_OUT_OF_APP:
					logClickedEvent();
					break;
				default:
					break;
				}
				cond.signal();
			} finally {
				lock.unlock();
			}
		}
	}

	@SuppressWarnings("unchecked")
    private class InMobiAds extends BaseAd implements IMInterstitialListener, Ads {
        private IMInterstitial adView;
        private Lock lock = new ReentrantLock();
        private Condition cond = lock.newCondition();
		AdManager.OnBackPressedListener bpl = new AdManager.OnBackPressedListener() {
        	@Override
			public boolean onBackPressed() {
				return true;	// disable back button 
			}
        };
        
        public InMobiAds() {
			if (!haveID())
				disable();
        }
        
        @Override
        public InMobiAds newInstance() {
            return new InMobiAds();
        }
        
        /**
         * Synchronized; initInMobi makes sure the SDK is initialised once per process before the
         * view is created.
         */
        private synchronized void setup() {
            Activity activity = adManagerCallback.getActivity();
            initInMobi(adManagerCallback.isInDebugMode(), activity, AdParams.InMobi.interstitialKey);
            adView = new IMInterstitial(activity, AdParams.InMobi.interstitialKey);
            adView.setIMInterstitialListener(this);
        }
        
		private boolean haveID() {
			return !TextUtils.isEmpty(AdParams.InMobi.interstitialKey);
		}
        @Override
		public void fetchAd() {
			setup();
			adView.loadInterstitial();
		}
		
		/**
		 * Shows only when the SDK reports READY, and only once.
		 */
		@Override
		public boolean showAd() {
    		if (adView.getState() == IMInterstitial.State.READY && adShown++ <= 0) {
				adManagerCallback.logEvent("FullPageAdShown", "adProvider", "inmobi");
				adView.show();
				return true;
    		}
			return false;
		}
		
		@Override
		public boolean haveAd() {
			return adView.getState() == IMInterstitial.State.READY && adShown <= 0;
		}
		
    	@Override
		public void onInterstitialFailed(IMInterstitial ad, IMErrorCode errCode) {
			new StringBuilder("onAdRequestFailed, err = ").append(errCode);
			adFailed(errCode == IMErrorCode.NO_FILL ? 1 : 3);
        }

		@Override
		public void onInterstitialLoaded(IMInterstitial ad) {
			adLoaded();
		}

		@Override
		public void onDismissInterstitialScreen(IMInterstitial ad) {
			logClosedEvent();
		}

        @Override
		public void onLeaveApplication(IMInterstitial ad) {
			logClickedEvent();
		}

		@Override
		public void onShowInterstitialScreen(IMInterstitial ad) {
		}

        @Override
        public void onInterstitialInteraction(IMInterstitial ad,
                Map<String, String> params) {
        }
	}

	/**
	 * The listener is static in the SDK, so callbacks reach the AdMarvel instance that fetched
	 * last. It is cleared once a receive or failure arrives.
	 */
	public class AdMarvel extends BaseAd implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {
		private final String TAG = "admarvel";
		private AdMarvelInterstitialAds interstitial; 
		private AdMarvelUtils.SDKAdNetwork sdkAdNetwork;
		private String pubId;
		private AdMarvelAd adMarvelAd;
		private AdMarvelActivity adMarvelActivity = null;
		private AdMarvelVideoActivity adMarvelVideoActivity = null;
		
		private boolean haveID() {
			return AdParams.AdMarvel.partnerId != null && AdParams.AdMarvel.interstitialSiteId != null 
					&& AdParams.AdMarvel.interstitialSiteIdTablet != null; 
		}
		public AdMarvel() {
			if (!haveID())
				disable();
		}
		
		@Override
		public Ads newInstance() {
			return new AdMarvel();
		}
		
		/**
		 * Test mode overrides both partner and site IDs. Otherwise screens at least 768 units wide
		 * use the tablet site ID.
		 */
		@Override
		public void fetchAd() {						
			interstitial = new AdMarvelInterstitialAds(adManagerCallback.getActivity(), 0, 0x726d6d, 0xff00, 0);
			AdMarvelInterstitialAds.setListener(this);
			AdMarvelUtils.enableLogging(adManagerCallback.isInDebugMode());			
			final String partnerId = adManagerCallback.getAdManager().runAdsInTestMode()  ? AdParams.AdMarvel.testPartnerId : AdParams.AdMarvel.partnerId;
			final String interstitialSiteId = adManagerCallback.getAdManager().runAdsInTestMode() ? AdParams.AdMarvel.testInterstitialSiteId : adWidthLP >= 768 ? AdParams.AdMarvel.interstitialSiteIdTablet : AdParams.AdMarvel.interstitialSiteId;
			interstitial.requestNewInterstitialAd(adManagerCallback.getActivity(), null, partnerId, interstitialSiteId);
		}
		
		@Override
		public boolean showAd() {
    		// Passes back the network, publisher ID and ad object saved in
    		// onReceiveInterstitialAd, and returns what the SDK reports.
    		if (wasAdLoaded && adShown++ <= 0) {
	        	adManagerCallback.logEvent("FullPageAdShown", "adProvider", "admarvel");
    			return interstitial.displayInterstitial(adManagerCallback.getActivity(), sdkAdNetwork, pubId, adMarvelAd);
    		}
			return false;
		}
		
		@Override
		public boolean haveAd() {
    		return adShown > 0 ? false : wasAdLoaded;
		}
		
		@Override
		public void onAdmarvelActivityLaunched(AdMarvelActivity adMarvelActivity) {
			this.adMarvelActivity = adMarvelActivity;			
		}
		public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity adMarvelVideoActivity) {
			this.adMarvelVideoActivity = adMarvelVideoActivity;			
		}	
		
		@Override
		public void onClickInterstitialAd(String clickURL) {				
			if (clickURL != null) {
				new StringBuilder("InterstitialClickUrl: ").append(clickURL);
			}
		}
		
		/**
		 * Finishes whichever ad activity the SDK reported as launched, then clears that reference.
		 */
		@Override
		public void onCloseInterstitialAd() {
			if (adMarvelActivity != null) {
				adMarvelActivity.finish();
				adMarvelActivity = null;
			} else if (adMarvelVideoActivity != null) {
				adMarvelVideoActivity.finish();
				adMarvelVideoActivity = null;
			}
			logClosedEvent();
		}
		
		@Override
		public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, int errorCode, AdMarvelUtils.ErrorReason errorReason) {			
			AdMarvelInterstitialAds.setListener(null);
			new StringBuilder("onFailedToReceiveInterstitialAd; errorCode: ").append(errorCode).append(" errorReason: ").append(errorReason.toString());
			// NO_AD_FOUND and NO_BANNER_FOUND map to failure code 1; any other reason maps to 3.
			if (errorReason == AdMarvelUtils.ErrorReason.NO_AD_FOUND || errorReason == AdMarvelUtils.ErrorReason.NO_BANNER_FOUND) {
				adFailed(1);
			} else {
				adFailed(3);
			}
		}

		@Override
		public void onInterstitialDisplayed() {
		}

		@Override
		public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork,
				String pubId, AdMarvelAd adMarvelAd) {
			AdMarvelInterstitialAds.setListener(null);
			adLoaded();
			this.sdkAdNetwork = sdkAdNetwork;
			this.pubId = pubId;
			this.adMarvelAd = adMarvelAd;			
		}

		@Override
		public void onRequestInterstitialAd() {
		}
					
	}

	@SuppressWarnings("unchecked")
	private class MoPubAds extends BaseAd implements Ads, IQInterface.InterstitialAdListener {
		private MoPubInterstitial interstitial;
		private Lock lock = new ReentrantLock();
		private Condition cond = lock.newCondition();
		private volatile MopubType type = MopubType.NORMAL;

		/**
		 * Runs on the registered prototype. It destroys the SDK object that setup stored there
		 * during the previous attempt, and it builds the shared keyword string once.
		 */
		@Override
		public MoPubAds newInstance() {
			if (interstitial != null)
				interstitial.destroy();
			if (mopubKwd == null)
				mopubKwd = getKeywords();
			return new MoPubAds(type);
		}
		
		
		MoPubAds(MopubType type) {
			this.type = type;
			if (type == MopubType.VIDEO && !haveVideo()) {
				disable();
			} else if (type == MopubType.FIRST && !haveMoPubFirst()) {
				disable();
		        new Exception();
		        showMsg("DANGER, Will Robinson. INFORM AD DEV. MISSING MOPUB FIRST");
			}
		}

		private boolean haveVideo() {
			return AdParams.MoPub.interstitialVideoUnitID != null && AdParams.MoPub.interstitialVideoUnit768x1024ID != null;
		}

		private boolean haveMoPubFirst() {
			return AdParams.MoPub.interstitialMopubFirstUnitID != null && AdParams.MoPub.interstitialMopubFirstUnit768x1024ID != null;
		}

	    protected String getUserID() {
    		return Util.getUniqueUserID(adManagerCallback.getActivity());
		}

	    /**
	     * Builds a "key:value" list joined with commas, with the trailing comma removed. Installed
	     * grid apps map to "1", and version, language, Wi-Fi state and package name are added. A
	     * user ID is added only when ad info may be used. Example: {"o7lc":"en","o7wifi":"true"}
	     * gives "o7lc:en,o7wifi:true", in HashMap order.
	     */
	    private String getKeywords() {
	    	Map<String, String> kwds = new HashMap<String, String>();	    	
	    	try {
		    		String gridId = Util.loadData(adManagerCallback.getActivity(), "gridData");
			    	String gridData = Util.getInstalledApps(adManagerCallback.getActivity(), gridId);
	    			if (gridData != null) {
	    	        	String[] grids = gridData.split(",");
	    	            for (String grid : grids) {
	    	            	kwds.put(grid, "1");
	    	            }
	    			}
	    	} catch (IOException e) {
	    		
	    	}
	    	kwds.put("o7v", FunNetworks.getVersion());
	    	kwds.put("o7lc", Locale.getDefault().getLanguage());  
	    	Activity activity = adManagerCallback.getActivity();
	    	kwds.put("o7wifi", "" + Util.isWifiConnected(activity));
	    	kwds.put("o7appid", "" + activity.getPackageName());
	    	O7AdInfo adInfo = AdManager.getAdInfo(activity);
	    	if (adInfo.canUse) {
		    	if (adInfo.ID != null)
			    	kwds.put("o7uid", "" + adInfo.ID);
		    	else
			    	kwds.put("o7uid", "" + getUserID());
	    	}
	    	StringBuilder sb = new StringBuilder();
	    	for (Map.Entry<String, String> entry : kwds.entrySet()) {
	    		sb.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
	    	}
	    	if (sb.length() > 0)
	    		sb.setLength(sb.length() - 1);
	    	return sb.toString();
		}
	    
		/**
		 * Screens at least 768 units wide use the 768x1024 unit IDs. NORMAL and VIDEO switch to
		 * test IDs in test mode; FIRST has no test ID.
		 */
		private String getMopubId() {
			class TabletHelper {
				boolean isTablet() {
					return adWidthLP >= 768;
				}
			}
			TabletHelper th = new TabletHelper();
			String id = null;
			switch (type) {
			case FIRST:
				id = th.isTablet() ? AdParams.MoPub.interstitialMopubFirstUnit768x1024ID : AdParams.MoPub.interstitialMopubFirstUnitID;
				break;
	        case NORMAL:
	        	id = th.isTablet() ? isTestMode() ? AdParams.MoPub.testInterstitialUnit768x1024ID : AdParams.MoPub.interstitialUnit768x1024ID : isTestMode() ? AdParams.MoPub.testInterstitialUnitID : AdParams.MoPub.interstitialUnitID;
				break;
	        case VIDEO:
	        	id = th.isTablet() ? isTestMode() ? AdParams.MoPub.testInterstitialVideoUnit768x1024ID : AdParams.MoPub.interstitialVideoUnit768x1024ID : isTestMode() ? AdParams.MoPub.testInterstitialVideoUnitID : AdParams.MoPub.interstitialVideoUnitID;
				break;
			}
			return id;

		}

		/**
		 * Skips creation if this instance already has an SDK object. The new object is also stored
		 * on the registered prototype, under "mopub", "mopub-video" or "mopub-first", so the next
		 * newInstance can destroy it.
		 */
		private synchronized void setup() {
			if (interstitial != null)
				return;

			Activity activity = adManagerCallback.getActivity();
			interstitial = new MoPubInterstitial(activity, getMopubId());
			String key = "mopub" + (MopubType.NORMAL == type ? "" : "-" + type.name().toLowerCase());
			MoPubAds mp = (MoPubAds)adProviders.get(key);
			mp.interstitial = interstitial;
			interstitial.setInterstitialAdListener(this);
			interstitial.setFacebookSupported(false);
		}
		
		/**
		 * setup runs on the thread that calls fetchAd. The keyword assignment and load are posted
		 * to the main thread and read mopubKwd when the post runs.
		 */
		@Override
		public void fetchAd() {
			setup();
			adManagerCallback.getActivity();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					new StringBuilder("kwd = ").append(mopubKwd);
					interstitial.setKeywords(mopubKwd);
					interstitial.load();
				}
			});
		}

		public boolean showAd() {
    		if (interstitial != null && interstitial.isReady() && adShown++ <= 0) {
    			interstitial.show();
	        	adManagerCallback.logEvent("FullPageAdShown", "adProvider", "mopub");
	        	return true;
    		}
			return false;
		}
	 
		public boolean haveAd() {
			return interstitial != null && interstitial.isReady() && adShown <= 0;
		}
		
		@Override
		public String getName() {
			return super.getName() + (MopubType.NORMAL == type ? "" : "-" + type.name().toLowerCase());
		}

		@Override
		public void onInterstitialLoaded(MoPubInterstitial interstitial) {
			adLoaded();
		}


		@Override
		public void onInterstitialClicked(MoPubInterstitial v) {
	    	logClickedEvent();
		}


		@Override
		public void onInterstitialDismissed(MoPubInterstitial v) {
	    	logClosedEvent();
		}

		
		@Override
    	public void onInterstitialFailed(MoPubInterstitial v, MoPubErrorCode errCode) {
	    	new StringBuilder("onInterstitialFailed = ").append(errCode);
	    	// NO_FILL maps to failure code 1; any other error maps to 3.
	    	adFailed(errCode == MoPubErrorCode.NO_FILL ? 1 : 3);
    	}

		@Override
		public void onClosePostitialSession(MoPubInterstitial interstitial) {
		}

		@Override
		public void onInterstitialShown(MoPubInterstitial interstitial) {
		}

		@Override
		public void onVideoPlayed(String videoUniqueId) {
		}
	}
	
	/**
	 * The lowercase enum name is the suffix used in provider keys and adapter names, for example
	 * VIDEO gives "mopub-video".
	 */
	private enum MopubType {
		FIRST, VIDEO, NORMAL
	};
	
	/**
	 * Counts Leadbolt modules on screen across all LeadBoltAds instances. canFetchNewAd is false
	 * while the count is above zero.
	 */
	private static class LeadBoltManager {
	    int nLBShown;
		
	    synchronized void adShown() {
	    	++nLBShown;
	    }
		
	    synchronized void adHidden() {
	    	--nLBShown;
	    }
		
	    synchronized boolean isAdShown() {
	        return nLBShown > 0;
	    }
	    boolean canFetchNewAd() {
	        return !isAdShown();
	    }
	}

	
	/**
	 * Counts activity starts minus stops even before the SDK is initialised, so that init can
	 * start the SDK in the right state. Every synchronized method here requires the UI thread.
	 * nCBShown counts Chartboost ads on screen.
	 */
	private class ChartboostManager {
    	private int nStart;
    	int nCBShown;
    	private boolean initialised;
    	
    	synchronized void init() {
    		Util.ensureUiThread();
			if (initialised)
			    return;

			Activity activity = adManagerCallback.getActivity();
            Chartboost.startWithAppId(activity, adManagerCallback.getAdManager().runAdsInTestMode() ? AdParams.ChartBoost.testAppID : AdParams.ChartBoost.appID, 
            		adManagerCallback.getAdManager().runAdsInTestMode() ? AdParams.ChartBoost.testAppSignature : AdParams.ChartBoost.appSignature);  
            Chartboost.setLoggingLevel(adManagerCallback.isInDebugMode() ? CBLogging.Level.ALL : CBLogging.Level.INTEGRATION);
			Chartboost.onCreate(activity);
			initialised = true;
			
			// Replays one pending start. Example: onStart ran once before init, so nStart is 1; it
			// is decremented to 0, and onStart brings it back to 1 and now also calls
			// Chartboost.onStart.
			if (nStart > 0) {
			    --nStart;
			    onStart();
			}    		
    	}
    	
    	synchronized void onStart() {
    		Util.ensureUiThread();
            ++nStart;
            if (initialised)
            	Chartboost.onStart(adManagerCallback.getActivity());
    	}
    	
    	/**
    	 * Decrements even before init, so the count stays balanced with onStart.
    	 */
    	synchronized void onStop() {
    		Util.ensureUiThread();
            --nStart;
            if (initialised)
            	Chartboost.onStop(adManagerCallback.getActivity());
    	}
    	
    	synchronized void onDestroy() {
    		Util.ensureUiThread();
			if (initialised)
			    Chartboost.onDestroy(adManagerCallback.getActivity());
    	}
    	
    	synchronized boolean isInitialised() {
    		return initialised;
    	}
    	
    	synchronized boolean isStarted() {
    		return nStart > 0;
    	}
    	
    	synchronized void adShown() {
    		++nCBShown;
    	}
    	
    	synchronized void adHidden() {
    		--nCBShown;
    	}
    	
    	synchronized boolean isAdShown() {
    		return nCBShown > 0;
    	}
    	
    	boolean canFetchNewAd() {
    		return !isAdShown();
    	}
    }
	
	@SuppressWarnings("unchecked")
	private class TorrozaAds extends BaseAd implements TorrozaInterstitialListener, Ads{
		private TorrozaInterstitial interstitial;
		private boolean isRTB;

		@Override
		public TorrozaAds newInstance() {
			return new TorrozaAds(isRTB);
		}
		
		private boolean haveID() {
			return AdParams.Torroza.DCN != null;
		}
		
		TorrozaAds(boolean isRTB){
			this.isRTB = isRTB;
			if (!haveID())
				disable();
		}
		
		/**
		 * In test mode the position is prefixed with "test_"; the SDK object takes this adapter as
		 * its listener when it is constructed.
		 */
		@Override
		public void fetchAd() {
			Activity activity = adManagerCallback.getActivity();
			TorrozaSetup.setup();
			String test;
			test = adManagerCallback.getAdManager().runAdsInTestMode() ? "test_" : "";
			String position = test + (isRTB ? AdParams.Torroza.interstitialRTBPosition : AdParams.Torroza.interstitialPosition);
			interstitial = new TorrozaInterstitial(position, activity, this);
		}

		@Override
		public boolean showAd() {
			// Shows only after this adapter won the load, and only once.
			if (wasAdLoaded && adShown++ <= 0) {
	        	adManagerCallback.logEvent("FullPageAdShown", "adProvider", "torroza");
				interstitial.display();
				return true;
			}
			return false;
		}

		@Override
		public boolean haveAd() {
			return adShown > 0 ? false : wasAdLoaded;
		}
		
		@Override
		public String getName() {
			return super.getName() + (isRTB ? "-RTB" : "");
		}

		@Override
		public void onInterstitialReceived(TorrozaInterstitial interstitial) {
			adLoaded();
		}

		@Override
		public void onInterstitialFailedToReceive(TorrozaInterstitial interstitial) {
			adFailed(3);
		}

		@Override
		public void onInterstitialDisplay(TorrozaInterstitial interstitial) {
			
		}

		@Override
		public void onInterstitialDismiss(TorrozaInterstitial interstitial) {
			logClosedEvent();
		}

		@Override
		public void onInterstitialClicked(TorrozaInterstitial interstitial) {
			logClickedEvent();
		}

		@Override
		public void onInterstitialCompleted(TorrozaInterstitial interstitial) {
			
		}
	};
	
}

/*
 * Manages one premium MoPub ad view: it loads ads in the background, tracks whether a received ad
 * is still unshown, and places the view into a floater or premium container on request. loadAd
 * queues an AdFetcher on a one-thread pool. The fetcher applies a rate limit from a stored JSON
 * config, posts the MoPub request to the UI thread, and waits on a condition that onBannerLoaded
 * or onBannerFailed signals. Position tokens in each response's HTML decide whether the ad is a
 * transparent floater and which positions showAd and hasAd accept. While expanded, the class
 * disables the menu, stops drawing and takes over the back button through the AdManager callback.
 */
package com.ixtenix.talkingfriends.ad.premium;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.TransparentAdView;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.O7AdInfo;
import com.ixtenix.talkingfriends.ad.postitial.IQInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Premium implements AdManager.OnBackPressedListener, IQInterface.BannerAdListener{
	private volatile boolean isFirstRun = true;
	/**
	 * Static, so fetches from every Premium instance run one at a time on the same worker thread.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(1);
	/**
	 * Positions parsed from the last ad response; replaced only inside setPositions, which holds
	 * this object's monitor.
	 */
	private Set<String> positions = new HashSet<String>();
	/**
	 * Guards fetching and the wait for a load result; onBannerLoaded and onBannerFailed signal
	 * adReceivedCond under it.
	 */
	private Lock adReceivedLock = new ReentrantLock();
	private Condition adReceivedCond = adReceivedLock.newCondition();
	/**
	 * Millisecond timestamps; an ad is available only while lastAdReceived is greater than
	 * lastAdDelivered, and setLastAdShown makes them equal again.
	 */
	private volatile long lastAdReceived, lastAdDelivered;
	private boolean fetching;
	private JSONResponse jsonResponse;
	private Toast toast;
	private static final String TAG = Premium.class.getName();
	private String countryCode;
	private AdManager.AdManagerCallback adManagerCallback = AdManager.getAdManagerCallback();
	private boolean isExpanded;
	private Listener listener;
	private final SoftNewsManager softNewsManager;
	private AdInterfaces.FloaterListener floaterListener;
	
	/**
	 * init only posts the view's creation to the UI thread, so adView may still be null right
	 * after construction, while setup reads the config synchronously.
	 */
	public Premium(final SoftNewsManager softNewsManager) {
		init();
		setup();
		this.softNewsManager = softNewsManager;
		if(softNewsManager == null)
			showMsg("NewsHtmlViewHelper object must be included in the constructor. RAISE ALERT!!!");
	}
	
	@Deprecated
	public Premium() {
		this(null);		
	}
	
	
	private synchronized void setPositions(String html) {
		// Collects every token such as o7_ad_pos_menu from the ad HTML; the set removes
		// duplicates.
		Pattern p = Pattern.compile("(o7_ad_pos[a-zA-Z0-9_]+)");
		Matcher m = p.matcher(html);
		positions.clear();
		while(m.find()){
			positions.add(m.group(1));
		}
		int floaters = 0;
		int nonfloaters = 0;
		// Each position is classified on its own by passing a one-element set to isFloater.
		for(String pos : positions){
			Set<String> tmpSet = new HashSet<String>();
			tmpSet.add(pos);
			if (adManagerCallback.isFloater(tmpSet))
				floaters ++;
			else
				nonfloaters++;
		}
		// Floater and non-floater positions must not be mixed
		if(floaters > 0 && nonfloaters > 0)
			positions.clear();		
		
		new StringBuilder().append("positions = ").append(positions).toString();
	}
	
	/**
	 * Runs on the UI thread: the view is detached from any current parent first, because a view
	 * cannot be added to a second parent, then added to the FrameLayout with the given id.
	 */
	private void adSetup(final int viewID) {
		final Activity main = adManagerCallback.getActivity();
		final Runnable adSetupRunnable = new Runnable() {
			@Override
			public void run() {
				ViewParent vp = adView.getParent();
				if(vp!=null)
					((ViewGroup)vp).removeView(adView);
				
				FrameLayout menuLayout = (FrameLayout) main.findViewById(viewID);
				menuLayout.addView(adView);
			}
		};
		main.runOnUiThread(adSetupRunnable);
	}
	
	/**
	 * Detaches the view and calls cleanUp on the UI thread; does nothing if the view was never
	 * created.
	 */
	private void undoSetup(){
		final Runnable undoSetupRunnable = new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					ViewParent vp = adView.getParent();
					if(vp!=null)
						((ViewGroup)vp).removeView(adView);
					
					adView.cleanUp();
				}
			}
		};
		adManagerCallback.getActivity().runOnUiThread(undoSetupRunnable);	
	}
	
	/**
	 * A missing or unreadable config falls back to JSONResponse defaults, whose negative timespan
	 * stops loading outside debug mode.
	 */
	public synchronized void setup() {
		Activity activity = adManagerCallback.getActivity();
		try {
			jsonResponse = Util.readJsonObject(activity, JSON_RESPONSE, JSONResponse.class);
		} catch (IOException e) {
		}
		
		if (jsonResponse == null)
			jsonResponse = new JSONResponse();
		
		countryCode = jsonResponse.clientCountryCode;
	}
	
	private String installedApps;
	
	private TransparentAdView adView;
	
	private void init(){
		final Activity main = adManagerCallback.getActivity();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				adView = new TransparentAdView(main) {
					
					
					@Override
					protected void loadCustomEvent(String className,
							Map<String, String> serverExtras) {
						// Only HTML responses update positions and the transparency flag; other
						// responses keep the previous positions.
						String html = serverExtras.get("Html-Response-Body");
		 				if (html != null) {
							setPositions(html);
							adView.setIsTransparent(adManagerCallback.isFloater(positions));
						}
		 				super.loadCustomEvent(className, serverExtras);
					}

					
					@Override
					protected void onAttachedToWindow() {
						super.onAttachedToWindow();
						// Floater listeners hear only about transparent views entering or leaving
						// the window.
						if(adView.isTransparent() && floaterListener != null)
							floaterListener.floaterShown();
					}
					
					@Override
					protected void onDetachedFromWindow() {
						super.onDetachedFromWindow();
						if(adView.isTransparent() && floaterListener != null)
							floaterListener.floaterHidden();
					}
					
				};
				
				adView.setFacebookSupported(false);
				adView.setBannerAdListener(Premium.this);
				// Autorefresh is off, so new ads arrive only through AdFetcher.
				adView.setAutorefreshEnabled(false);
				boolean testAdMod = adManagerCallback.getAdManager().runAdsInTestMode();
				adView.setAdUnitId(testAdMod ? AdParams.MoPub.testPremInterstitialUnitID
						: AdParams.MoPub.premInterstitialUnitID);	
			}
		};
		
		main.runOnUiThread(runnable);
	}
	
	/**
	 * Builds a comma-separated key:value list, for example two entries giving o7lc:en,o7wifi:true
	 * in HashMap order, with the trailing comma trimmed. The installed apps list is loaded once
	 * and cached after the first successful read, and each app becomes a key with value 1.
	 */
	private String getKeywords(){
		Map<String, String> keywordsMap = new HashMap<String, String>();
		if(installedApps == null)
			try {
				Activity a = adManagerCallback.getActivity();
				installedApps = Util.getInstalledApps(a, Util.loadData(a, "gridData"));
			} catch (IOException e1) {
			}
		if(installedApps!= null){
			String[] split = installedApps.split(",");
			for(String app: split)
				keywordsMap.put(app, "1");
		}
		keywordsMap.put("o7v", FunNetworks.getVersion());
		keywordsMap.put("o7lc", Locale.getDefault().getLanguage());
		Activity activity = adManagerCallback.getActivity();
		keywordsMap.put("o7wifi",""+Util.isWifiConnected(activity));
		keywordsMap.put("o7appid",""+activity.getPackageName());
		
		O7AdInfo info = AdManager.getAdInfo(activity);
		// The user id is sent only when ad info allows it, using the ad id if present and the
		// app's unique user id otherwise.
		if(info.canUse)
			if(info.ID!=null)
				keywordsMap.put("o7uid", ""+info.ID);
			else
				keywordsMap.put("o7uid", ""+getUserID());
		
		StringBuilder keywords = new StringBuilder();
		for(Map.Entry<String, String> entry : keywordsMap.entrySet())
			keywords.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
		if(keywords.length()>0)
			keywords.setLength(keywords.length()-1);
		
		return keywords.toString();
	}
	
	/**
	 * Shows a debug toast only in debug mode, reusing one Toast instance so new messages replace
	 * the old one.
	 */
	private void showMsg(final String msg){
		if(adManagerCallback.isInDebugMode()){
			new StringBuilder().append("Premium: ").append(msg).toString();
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if(toast==null){
						toast = Toast.makeText(adManagerCallback.getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
					}
					toast.setText(msg);
					toast.show();
				}
			};
			adManagerCallback.getActivity().runOnUiThread(runnable);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returning true consumes the back press while the expanded ad collapses.
		adView.hideExpandedAd();
		return true;
	}
	
	public void loadAd(){
		loadAd(null);
	}
	
	public void setFloaterListener(AdInterfaces.FloaterListener listener){
		this.floaterListener = listener;
	}
	
	/**
	 * Ignored while expanded or while a fetch holds fetching; otherwise a new AdFetcher is queued
	 * behind any already waiting on the pool.
	 */
	public void loadAd(AdLoadedListener adLoadedListener) {
		if (isExpanded) return;
		adReceivedLock.lock();
		try {
			if (fetching) return;
			pool.submit(new AdFetcher(adLoadedListener));
		} finally {
			adReceivedLock.unlock();
		}
	}
	
	private class AdFetcher implements Runnable {
		
		AdLoadedListener listener;
		
		AdFetcher(AdLoadedListener listener) {
			this.listener = listener;
		}
		
		public void run() {
			// These early returns happen before fetching is set, so they leave it untouched.
			if (adView == null || !(adManagerCallback.canShowPremium() || adManagerCallback.isInDebugMode())) return;
			if (!adManagerCallback.isInDebugMode()) {
				if (jsonResponse.adRichMediaTimespan < 0) {
					return;
				}
				long lastAdShown = getLastAdShown();
				// The config value is in seconds and the stored time in milliseconds; with a
				// timespan of 300 and the last ad shown 200 s ago, 200000 < 300000 and nothing
				// loads.
				if ((System.currentTimeMillis() - lastAdShown) < (jsonResponse.adRichMediaTimespan * 1000)) {
					return;
				}
			}
			
			adView.setKeywords(getKeywords());
			
			adReceivedLock.lock();
			try {
				fetching = true;
				// An unshown ad is already waiting, so the listener is told at once and no request
				// is made; the finally block still clears fetching.
				if(lastAdReceived > lastAdDelivered){
					if (listener != null){
						listener.adLoaded();
					}
					return;
				}
				if(isFirstRun || GridManager.isDownloading()){ //Alert - Grid downloading
					if(!adManagerCallback.isInDebugMode()){ 
						// await releases the lock so the banner callbacks can signal; on the first
						// run or during a grid download it waits up to 30 s, and after a timeout
						// loading goes on anyway.
						adReceivedCond.await(30, TimeUnit.SECONDS);
						isFirstRun = false;
					}
				}
				// Skip loading while soft news are preloaded, unless in debug mode
				if(!(softNewsManager != null
						&& softNewsManager.isPreloaded())
						|| adManagerCallback.isInDebugMode()){
					showMsg("Load premium started.");
					final Runnable loadAdRunnable = new Runnable() {
						@Override
						public void run() {
							// The posted request needs this lock, so adView.loadAd cannot start
							// until the fetcher has released it inside the await below, and a fast
							// onBannerLoaded signal cannot arrive before the fetcher waits.
							adReceivedLock.lock();
							try{	
								adView.loadAd();
							}finally{ adReceivedLock.unlock(); }
						}
					};
					adManagerCallback.getActivity().runOnUiThread(loadAdRunnable);
					// A failure also signals, so the timestamp check is what tells a new ad from a
					// failed load; a timeout returns false and the listener is not called.
					if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
						if (listener != null 
								&& lastAdReceived > lastAdDelivered)
							listener.adLoaded();
					}
				}
				
			} catch (InterruptedException e) {
			}finally{
				fetching = false;
				adReceivedLock.unlock();
			}
		}
	};
	
	@Override
	public void onBannerLoaded(MoPubView banner) {
		showMsg("Load succeeded, positions = "+positions);
		adReceivedLock.lock();
		try {
			// Marks a new unshown ad and wakes a fetcher waiting on the condition.
			lastAdReceived = System.currentTimeMillis();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode error) {
		new StringBuilder().append("Premium onBannerFailed = ").append(error).toString();
		showMsg("Load failed.");
		adReceivedLock.lock();
		try {
			adReceivedCond.signal(); //Signal to let other components know that Premium is no longer going to call onBannerLoaded
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onBannerClicked(MoPubView banner) {}
	
	@Override
	public void onBannerExpanded(MoPubView banner) {
		if(listener!=null)
			listener.adExpanded();
		
		// The first step of a modal expansion; onBannerCollapsed undoes each step, including the
		// menu-disable count, but only while isExpanded is set.
		isExpanded = true;
		adManagerCallback.incMenuDisabled();
		adManagerCallback.stopDrawing();
		adManagerCallback.setupBackground(false);
		if(adView.isTransparent())
			adManagerCallback.softPause();
		
		adManagerCallback.setOnBackPressedListener(this);
		adManagerCallback.addOnBackPressedListener(this);
		// Expanding counts as showing, so it restarts the rate limit and consumes the received ad.
		setLastAdShown();
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {
		// The view is detached even when isExpanded was not set.
		undoSetup();
		if(isExpanded){
			if(listener!=null)
				listener.adContracted();
			// A back listener returning false replaces this object, so back presses are no longer
			// consumed after collapse.
			adManagerCallback.setOnBackPressedListener(new AdManager.OnBackPressedListener() {				
				@Override
				public boolean onBackPressed() {
					return false;
				}
			});
			adManagerCallback.removeOnBackPressedListener(this);
			adManagerCallback.decMenuDisabled();
			adManagerCallback.startDrawing();
			if(adView.isTransparent())
				adManagerCallback.softResume();
			isExpanded = false;
		}
	}

	private void logPotentialImpression(String position){
		// Requests for the idle animations position are not logged.
		if(!"o7_ad_pos_idle_anims".equals(position))
			adManagerCallback.logEvent("InContextAdRequest", countryCode, position);
	}
	
	public synchronized boolean showAd(String position){
		return showAd(position, null);
	}
	
	/**
	 * Needs an unshown ad and permission to show premium. A floater requested at a floater
	 * position is attached and counted as shown at once without expanding. A listed non-floater
	 * position is attached to the premium container and expanded, and the expand callback records
	 * the show.
	 */
	public synchronized boolean showAd(String position, Listener listener) {
		if (lastAdReceived > lastAdDelivered &&
				(adManagerCallback.canShowPremium() || adManagerCallback.isInDebugMode())) {
			
			Set<String> tmpSet = new HashSet<String>();
			tmpSet.add(position);
			
			if(adManagerCallback.isFloater(positions) && adManagerCallback.isFloater(tmpSet)) {
				adSetup(adManagerCallback.getFloaterID());
				
				setLastAdShown();
				return true;
				
			} else if (adManagerCallback.positionInKeywords(position, positions)) {
				logPotentialImpression(position);
				
				adSetup(adManagerCallback.getPremiumID());
								
				setListener(listener);
				if (Util.isOnUiThread()) {
					// On the UI thread the view expands directly; waiting here would block the
					// thread that runs the expansion.
					return adView.expand();
				} else {
					// The wait is on this object's monitor, which wait() gives up, so the UI thread
					// can still enter hideAd, hasAd or setPositions meanwhile. The monitor is held
					// from before posting until wait(), so the signal cannot be missed. If
					// interrupted, the result stays false.
					final boolean[] ok = new boolean[2];
					Activity a = adManagerCallback.getActivity();
					a.runOnUiThread(new Runnable() {
						public void run() {
							boolean expanded = adView.expand();
							synchronized (Premium.this) {
								ok[0] = expanded;
								ok[1] = true;
								Premium.this.notifyAll();
							}
						}
					});
					try {
						while (!ok[1])
							wait();
					} catch (InterruptedException e) {
					}
					return ok[0];
				}
			}
		}
		
		return false;
	}
	
	public synchronized void hideFloater(){
		if(adView!=null && adView.isTransparent())
			hideAd();
	}
	
	public synchronized void hideAd(){
		hideAd(true);
	}
	
	/**
	 * The view is always detached; an expanded non-floater is also collapsed when hideExpanded is
	 * true, with isExpanded checked when the UI thread runs the task.
	 */
	public synchronized void hideAd(boolean hideExpanded){
			
		final Activity main = adManagerCallback.getActivity();
		undoSetup();
		if(!(adView!=null && adView.isTransparent()) && hideExpanded){
			final Runnable hideAdRunnable = new Runnable() {
				@Override
				public void run() {
					if(isExpanded)
						adView.hideExpandedAd();
				}
			};
			main.runOnUiThread(hideAdRunnable);
		}
	}

	private void setLastAdShown() {
		// commit writes synchronously, so the time is stored before the next fetcher reads it.
		SharedPreferences.Editor editor = adManagerCallback.getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		editor.putLong(PREF_LAST_AD_SHOWN, System.currentTimeMillis());
		editor.commit();
		adManagerCallback.premiumShown();
		lastAdDelivered = lastAdReceived;
	}
	
	private long getLastAdShown() {
		return adManagerCallback.getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong(PREF_LAST_AD_SHOWN, 0);
	}
	
	private static final String JSON_RESPONSE = "jsonResponse";
	private static final String PREF_LAST_AD_SHOWN = "Premium.lastAdShown";

	/**
	 * Applies the same checks as the non-floater path of showAd but has no side effects.
	 */
	public synchronized boolean hasAd(String position) {
		return (adManagerCallback.canShowPremium() || adManagerCallback.isInDebugMode())
				&& adManagerCallback.positionInKeywords(position, positions) 
				&& lastAdReceived > lastAdDelivered;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public static interface Listener{
		public void adExpanded();
		public void adContracted();
	}
	
	private static class JSONResponse implements NonObfuscatable {		
		/**
		 * Defaults apply when the stored config omits a field or cannot be read.
		 */
		public long adRichMediaTimespan = -1; // total time for which the ad is ignored, in seconds
		public String clientCountryCode = "";
	}
	
	private String getUserID() {
		return Util.getUniqueUserID(adManagerCallback.getActivity());
	}
	
	@Override
	public void onClosePostitialSession(MoPubView moPubView) {}

	@Override
	public void onVideoPlayed(String videoId) {}
	
	public interface AdLoadedListener {
		public void adLoaded();
	}
}

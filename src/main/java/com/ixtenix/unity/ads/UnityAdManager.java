/*
 * Connects a Unity-driven activity to native ad components: the banner through AdManager,
 * interstitials, postitials, the premium floater, video clips and offers. Lifecycle events from
 * the EventBus arrive in onEvent. Resume and start events that come before clip and offer setup
 * are queued in preSetupEvents, and setupAll replays them once setAdsEnabled triggers setup. The
 * flags adsEnabled, activityPaused, adsRunning, unityExpectsAdsVisible and adsShown together
 * decide whether the banner is resumed and shown. Most Unity callbacks move to the UI thread,
 * while the premium floater runs on a background thread under premiumAdLock. Results go back to
 * Unity through UnityHelper.unitySendMessage.
 */
package com.ixtenix.unity.ads;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Util;
import com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.W3iSessionManager;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.postitial.O7Postitial;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.clips.ClipManager;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.unity.CommonSoftViews;
import com.ixtenix.unity.EventPair;
import com.ixtenix.unity.MTTEvents;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityCallback;
import com.ixtenix.unity.UnityHelper;
import com.ixtenix.unity.o7interstitial.O7InterstitialManager;

import java.util.LinkedHashSet;

import junit.framework.Assert;

/**
 * Receives the lifecycle events registered in the constructor, ad label height changes and premium
 * load notifications.
 */
public abstract class UnityAdManager  implements
		AdInterfaces.AdLabelListener,
		AdInterfaces.FloaterListener,
		Premium.AdLoadedListener,
		EventListener {
	
	private static final String TAG = UnityAdManager.class.getSimpleName();
	
	protected final W3iSessionManager w3iSessionManager;
	public final ClipManager clipManager;
	
	protected AdManager adManager;

	protected Interstitial interstitial;
	
	protected Premium premium;
	
	public UnityHelper activity;
	
	private UnityAdManagerCallback adManagerCallback;
	
	/**
	 * True from a resumeAds that called adManager.onResume until the next pauseAds, so AdManager's
	 * resume and pause calls stay paired.
	 */
	private boolean adsRunning;
	/**
	 * Set by the pause event and cleared by resume; it blocks resumeAds, clip playback and
	 * interstitial display.
	 */
	private boolean activityPaused;
	
	private SoftNewsManager softNewsManager;
	/**
	 * The last visibility Unity requested while ads were enabled; showAds only shows the banner
	 * when it is true, so resumeAds brings back only a banner Unity wanted.
	 */
	private boolean unityExpectsAdsVisible;
	private boolean clipsAndOffersSetupDone;
	private boolean adSetupDone;
	/**
	 * Resume events minus pause events counted after clip setup, touched only on the UI thread;
	 * the postitial is resumed on the 0→1 step and paused on the 1→0 step.
	 */
	private int nResumed;
	private int nPostitialRetrieved;
	private EventTracker eventTracker;
	
	private boolean adsEnabled;
	private boolean canShowPremium;
	
	/**
	 * Whether the banner is currently shown; it makes repeated showAds and hideAds calls do
	 * nothing.
	 */
	private boolean adsShown;
	/**
	 * Keeps queued events in arrival order for replay, and a LinkedHashSet will not add an event
	 * that EventPair's equals treats as already present.
	 */
	private LinkedHashSet<EventPair> preSetupEvents = new LinkedHashSet<EventPair>();
	
	protected boolean appIdsSetup;
	
	/**
	 * Guards premium; it is reentrant because the floater thread holds it while calling
	 * loadPremium, showPremium and hidePremium, which lock it again.
	 */
	private java.util.concurrent.locks.ReentrantLock premiumAdLock = new java.util.concurrent.locks.ReentrantLock();
	
	//Constructors
	public UnityAdManager(UnityHelper activity) {
		
		// The callback must exist before W3iSessionManager and AdManager are built, because both
		// receive it; at this point eventTracker is still null until setEventTracker is called.
		this.activity = activity;
		
		//1) setup ad manager callback
		setupAdManagerCallback();
		
		//2) create W3iSessionManager
		w3iSessionManager = new W3iSessionManager(this.adManagerCallback);
				
		//3) create ClipManager
		clipManager = new ClipManager();

		//4) create AdManager
		setupAdManager();
		
		// lifecycle events: 0 resume, -2 pause, -6 destroy, -3 start, -4 stop
		EventBus.getInstance().addListener(MTTEvents.UNDER_SPLASH_AND_RESUME, this);
		EventBus.getInstance().addListener(-2, this);
		EventBus.getInstance().addListener(-6, this);
		EventBus.getInstance().addListener(-3, this);
		EventBus.getInstance().addListener(-4, this);
		
		showDebugBtns();
	}

	/**
	 * Resumes AdManager only when the activity is in the foreground, ads are enabled and the
	 * banner is not already running; showAds then applies Unity's requested visibility.
	 */
	public void resumeAds() {
		new Exception().printStackTrace();
		Log.d(TAG, activityPaused+" "+adsEnabled+" ");
		if(!activityPaused && adsEnabled && !adsRunning) {
			adManager.onResume();
			adsRunning = true;
			showAds();
			showDebugBtns();
		}
	}

	/**
	 * When AdManager is running, this pauses it and hides the banner as INVISIBLE; when it is not
	 * running, nothing happens.
	 */
	public void pauseAds() {
		new Exception().printStackTrace();
		if(adManager == null) {
			Assert.assertTrue("App has not been paused!", activityPaused);
		} else if(adsRunning) {
			adManager.onPause();
			adsRunning = false;
			hideAds();
		}
	}

	/**
	 * Makes adLayout visible, tells AdManager to show and forces a fresh load; adsShown makes this
	 * happen once until hideAds clears it.
	 */
	public void showAds() {
		Log.d(TAG, "adsRunning: "+adsRunning+" adsEnabled: "+adsEnabled+" ");

		if(unityExpectsAdsVisible && adsEnabled && !adsShown) {
			View adLayout = activity.findViewById(R.id.adLayout);
			if(adLayout != null) {
				adLayout.setVisibility(View.VISIBLE);
			}
			adManager.showAds();
			adManager.forceLoadNewAd();
			adsShown = true;
		}
	}

	public void hideAds() {
		hideAds(View.INVISIBLE);
	}
	
	/**
	 * The visibility argument is applied to adLayout; the public overload passes INVISIBLE, which
	 * keeps the layout's space.
	 */
	private void hideAds(int visibility) {
		if(adsShown) {
			View adLayout = activity.findViewById(R.id.adLayout);
			if(adLayout != null) {
				adLayout.setVisibility(visibility);
			}
			adManager.hideAds();
			adsShown = false;
		}
	}

	public abstract void onAppIdsSetup();

	/**
	 * Runs once whichever of setupAds or setupOffersAndVideoClips comes first; Premium takes the
	 * softNewsManager current at this moment, so setNewsManager has to be called earlier for
	 * Premium to receive it.
	 */
	private void setupAppIds() {
		if(!appIdsSetup) {
			onAppIdsSetup();
		
			appIdsSetup = true;
			
			//setupAppIds for Premium
			premiumAdLock.lock();
			premium = new Premium(softNewsManager);
			premium.setFloaterListener(this);
			premiumAdLock.unlock();
		}
	}
	
	//AdManager
	private void postitialOnResume() {
		// Called right after postitial setup: if resumes were counted earlier, the 0→1 step in
		// onResume skipped O7Postitial.onResume because adSetupDone was false, so it is delivered
		// now.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(nResumed != 0) {
					O7Postitial.onResume(activity);
				}
			}
		});
	}
	
	private void onResume() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Post-increment compares the old count, e.g. 0 becomes 1 and triggers the
				// postitial; a second resume from 1 to 2 does not.
				if(nResumed++ == 0 && adSetupDone) {
					O7Postitial.onResume(activity);
				}
			}
		});
	}

	private void onPause() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Pre-decrement compares the new count, e.g. 1 becomes 0 and pauses the postitial;
				// from 2 to 1 nothing is sent.
				if(--nResumed == 0 && adSetupDone) {
					O7Postitial.onPause(activity);
				}
			}
		});			
	}
		
	/**
	 * The constructor calls this through setupAdManagerCallback, so an override runs before the
	 * subclass's own field initializers.
	 */
	public abstract UnityAdManagerCallback getAdManagerCallbackCustomImpl();
	
	//ads impl
	public void setupAds() {
		// adSetupDone is set before postitialOnResume posts its check, so resume events handled
		// afterwards also reach the postitial through onResume.
		if(!adSetupDone) {
			setupAppIds();
			// Both calls only create what is still null; setupAdManager also applies the current
			// eventTracker and registers this class as label listener.
			setupAdManagerCallback();
			setupAdManager();
			
			//Interstitial		
			interstitial = new Interstitial(this.adManagerCallback);
			
			O7Postitial.setupCallback(this.adManagerCallback);
			O7Postitial.init(activity.getApplication());
			O7Postitial.setup(activity);
			
			adSetupDone = true;
			
			postitialOnResume();
		}
	}
	
	private void setupAdManager() {
		
		if(adManager == null) {
			adManager = new AdManager(this.adManagerCallback, R.id.activead, R.id.inactivead);
		}
		adManager.setEventTracker(eventTracker);
		adManager.registerAdLabelListener(this);
		
	}
	
	//clips & offers impl
	private void setupOffersAndVideoClips() {
		// Sets clipsAndOffersSetupDone, which onEvent checks before handling resume and start
		// directly instead of queueing them.
		if(!clipsAndOffersSetupDone) {
			setupAppIds();
			setupAdManagerCallback();
			setupAdManager();
			this.clipManager.setup();
			clipsAndOffersSetupDone = true;
		}
	}

	/**
	 * Setup finishes before the replay, so onEvent handles each queued event directly and no
	 * longer adds to or removes from the set during the loop; with ads false, a replayed resume
	 * skips the ad parts.
	 */
	private void setupAll(boolean ads) {
		setupOffersAndVideoClips();
		if(ads) {
			setupAds();
		}
		for(EventPair ev : preSetupEvents) {
			onEvent(ev.eventId, ev.data);
		}
		preSetupEvents.clear();
		if(ads) {
			onBannerAdExpanded();
		}
	}
	
	private void setupAdManagerCallback() {
		// Caches the first instance returned by the subclass; later calls keep it.
		if(adManagerCallback == null) {
			adManagerCallback = getAdManagerCallbackCustomImpl();
		}
	}
	
	//Clips manager
	
	public void loadClip() {
		clipManager.loadClip();
	}
	
	@UnityCallback
	public void startShowingVideoClip() {
		
		UnityHelper.runOnUiThreadCustom(new Runnable() {
			@Override
			public void run() {

				// The pause check runs on the UI thread, and playClip then runs on a new
				// background thread instead of the UI thread.
				if(!activityPaused) {
					new Thread() {
						@Override
						public void run() {
							clipManager.playClip();
						}
					}.start();
				} 
			}
		});
	}
	
	//Interstitial manager
	public Interstitial getInterstitial() {
		return interstitial;
	}
	
	//Ad Providers
	public void setupAdProviders() {
		// AdManager is paused while providers are reconfigured; resumeAds then restarts it only if
		// ads are enabled and the activity is not paused.
		Util.ensureUiThread();
		pauseAds();
		adManager.setupAdProviders();
		resumeAds();
	}
	
	@UnityCallback
	public void fetchInterstitial() {
		// interstitial stays null until setupAds runs.
		if(adsEnabled && interstitial != null) {
			interstitial.fetchAd();
		}
	}
	
	public W3iSessionManager getW3iSessionManager() {
		return w3iSessionManager;
	}
	
	public AdManager getAdManager() {
		return adManager;
	}
	
	public int getClipAmount() {
		// Returns 0 when no clip provider is selected.
		return clipManager.currentProvider == null ? 0 : clipManager.currentProvider.getAmount(); 
	}
	
	public boolean canClipOnlyGiveGC() {
		return clipManager.currentProvider == null ? false : ClipProvider.isSupported();
	}
	
	@UnityCallback
	public void setAdsEnabled(final boolean enable) {
		// Even setupAll(false) sets up clips and offers and replays queued events, so disabling
		// ads still completes clip setup; enabling also reconfigures providers and resumes the
		// banner.
		UnityHelper.runOnUiThreadCustom(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "setAdsEnabled: "+enable);
				adsEnabled = enable;
				
				setupAll(enable);
				if(enable) {
					setupAdProviders();
				} else {
					pauseAds();
				}
				
			}
		});
	}
	
	public boolean isAdsEnabled() {
		return adsEnabled;
	}
	
	@UnityCallback
	public void setBannerAdVisible(final boolean visible) {
		UnityHelper.runOnUiThreadCustom(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "setBannerAdVisible "+visible+" adsEnabled: "+adsEnabled);
				// Requests made while ads are disabled are dropped, and unityExpectsAdsVisible
				// keeps its earlier value.
				if(adsEnabled) {
					unityExpectsAdsVisible = visible;
					if(visible) {
						showAds();
					} else {
						hideAds();
					}
				}
			}
		});
	}

	private void onBannerAdExpanded() {
		int height = adManager.getAdHeightPX(); 
		Log.d(TAG, "onBannerAdExpanded = "+height);
		// Unity receives the height in pixels as a decimal string.
		UnityHelper.unitySendMessage("_SetBannerAdHeight", ""+height);
	}
	
	@Override
	public void adLabelHeightChanged(int offset) {
		// The label offset is added to the banner height, e.g. 150 px plus an offset of 30 sends
		// "180".
		int height = adManager.getAdHeightPX() + offset; 
		Log.d(TAG, "adLabelHeightChanged = "+height);
		UnityHelper.unitySendMessage("_SetBannerAdHeight", ""+height);
	}
	
	public GridManager.AdProvidersCallback getAdProviderCallback() {
		return new GridManager.AdProvidersCallback() {
			@Override
			public void setupAdProviders(String gridData, boolean updated) {
				// gridData and updated are not used; Offers.init runs on the calling thread, while
				// provider setup is moved to the UI thread and skipped when ads are disabled.
				Offers.init(activity);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(adsEnabled) {
							UnityAdManager.this.setupAdProviders();
						}
					}
				});
			}
		};
	}
	
	@UnityCallback
	public void startShowingInterstitialAd() {
		UnityHelper.runOnUiThreadCustom(new Runnable() {
			@Override
			public void run() {
				// When paused, or when no interstitial was shown, Unity still gets the cancel
				// message, so it does not wait for a dialog that never appears.
				if(activity != null && activityPaused) {
					UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
					return;
				}
				
				boolean isFullPage = getInterstitial() != null && getInterstitial().showAd();
	        	if(!isFullPage) {
	    			 //notify unity, that dialog was not shown - call cancel callback
	    			UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
	    		}
			}
		});
	}


    @Override
	public void onEvent(int id, Object data) {
		switch(id) {
			// adSetupDone implies that interstitial is set, because setupAds assigns it before
			// setting the flag.
			case -2: // pause
				activityPaused = true;
				if(adSetupDone) {
					pauseAds();
					getInterstitial().onPause(activity);
					getInterstitial().hideAd();
					hidePremium();
				}
				if(clipsAndOffersSetupDone) {
					w3iSessionManager.onPause();
					clipManager.onPause();
					onPause();
				} else {
					// The resume queued before setup is undone by this pause, and was never counted.
					preSetupEvents.remove(new EventPair(MTTEvents.UNDER_SPLASH_AND_RESUME, null));
				}
				break;
			// Before clip setup the resume is queued and later replayed by setupAll; banner and
			// interstitial resume only after ad setup.
			case MTTEvents.UNDER_SPLASH_AND_RESUME: // resume
				activityPaused = false;
				if(clipsAndOffersSetupDone) {
					if(adSetupDone) {
						resumeAds();
						getInterstitial().onResume(activity);
					}
					w3iSessionManager.onResume();
					clipManager.onResume();
					
					loadClip();
					Offers.onResume();
					onResume();
				} else {
					preSetupEvents.add(new EventPair(id, data));
				}
				break;
			// Destroy and stop are not queued; before ad setup they are ignored.
			case -6: // destroy
				if(adSetupDone) {
					getInterstitial().onDestroy(activity);
				}
				break;
			case -4: // stop
				if(adSetupDone) {
					getInterstitial().onStop(activity);
				}
				break;
			// Start is queued before clip setup, like resume, but a matching pause does not remove
			// it.
			case -3: // start
				if(clipsAndOffersSetupDone) {
					if(adSetupDone) {
						getInterstitial().onStart(activity);
					}
				} else {
					preSetupEvents.add(new EventPair(id, data));
				}
		}
	}
	
	//PremiumAdManager
	
	@Override
	public void floaterShown() {
		
	}

	@Override
	public void floaterHidden() {
		
	}

	@Override
	public void adLoaded() {
		// Shows the loaded ad only while Unity still allows the floater.
		if(canShowPremium) {
			showPremium("o7_ad_pos_idle_anims");
		}
	}
	
	private void loadPremium() {
		if(adsEnabled && premium != null) {
			// A true "disablePremium" preference suppresses loading, and this class is passed as
			// the load listener.
			boolean disablePremium = getAdManagerCallback().getPreferences().getBoolean("disablePremium", false);
			if(!disablePremium) {
				premium.loadAd(this);
			}
		}
	}
	
	public boolean showPremium(String adPostitalId) {
		return showPremium(adPostitalId, null);
	}
	
	private boolean showPremium(String adPostitalId, Premium.Listener listener) {
		// Returns false when ads are disabled or premium is null. For example, from the floater
		// thread holds is 2; both are released during showAd, both are taken back, and the outer
		// finally releases one, leaving the caller's hold.
		boolean show = false;
		premiumAdLock.lock();
		try {
			if(adsEnabled && premium != null) {
				// showAd off the UI thread waits for the UI thread, which takes this lock in
				// hidePremium, so every hold of this thread is given up meanwhile. premium is
				// never replaced once set.
				Premium shown = premium;
				int holds = premiumAdLock.getHoldCount();
				for (int i = 0; i < holds; i++)
					premiumAdLock.unlock();
				try {
					show = shown.showAd(adPostitalId, listener);
				} finally {
					for (int i = 0; i < holds; i++)
						premiumAdLock.lock();
				}
			}
		} finally {
			premiumAdLock.unlock();
		}
		return show;
	}

	private void hidePremium() {
		// Because the floater thread takes this same lock, the UI thread waits here while that
		// thread holds it outside showAd.
		premiumAdLock.lock();
		try {
			if(adsEnabled && premium != null) {
				premium.hideAd();
			}
		} finally {
			premiumAdLock.unlock();
		}
	}
	@UnityCallback
	public void setReadyToShowFloaterAd(final boolean canShow) {
		// Each call starts its own thread. canShowPremium stays set, so an ad that finishes
		// loading later is shown by adLoaded.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Holding the lock across load and show keeps premium from being replaced in
				// between. showPremium and hidePremium take the same lock again, which a
				// ReentrantLock allows on this thread; showPremium gives it up while the ad shows.
				premiumAdLock.lock();
				try {
					Log.d(TAG, "setReadyToShowFloaterAd = "+canShow);
					if(canShow) {
						canShowPremium = true;
						loadPremium();
						showPremium("o7_ad_pos_idle_anims");
					} else {
						canShowPremium = false;
						hidePremium();
					}
				} finally {
					premiumAdLock.unlock();
				}
			}
		}).start();
	}

	public UnityAdManagerCallback getAdManagerCallback() {
		return this.adManagerCallback;
	}
	
	public void setupClips() {
		// Unlike setupOffersAndVideoClips, this does not set clipsAndOffersSetupDone, so onEvent
		// keeps queueing events.
		if(clipManager != null) {
			clipManager.setup();
		}
	}
	
	public void setEventTracker(EventTracker eventTracker) {
		// Stored so that setupAdManager applies it again during setup.
		this.eventTracker = eventTracker;
		if(adManager != null) {
			adManager.setEventTracker(eventTracker);
		}
	}
	
	
	public void setNewsManager(SoftNewsManager softNewsManager) {
		this.softNewsManager = softNewsManager;
		// Must come before ad or clip setup for Premium to receive the manager.
		O7InterstitialManager.setNewsManager(softNewsManager);
	}
	
	public void resetPostitialRetrieved() {
		nPostitialRetrieved = 0;
	}
	
	public void incPostitialRetrieved() {
		nPostitialRetrieved++;
	}
	
	@UnityCallback
	public boolean isPostitialReady() {
		// Ready whenever incPostitialRetrieved has run more often since the last reset than zero
		// times.
		boolean ready = nPostitialRetrieved > 0;
		Log.d(TAG, "isPostitialReady: "+ready);
		return ready;
	}
	
	@UnityCallback
	public boolean quitWithPostitial() {
		Log.d(TAG, "beAndroidCompliant = "+(O7Postitial.beAndroidCompliant));
		boolean ret;
		// Returns true at once, before the posted home-screen intent runs; false leaves quitting
		// to the caller.
		if(O7Postitial.beAndroidCompliant) {
			UnityHelper.runOnUiThreadCustom(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(Intent.ACTION_MAIN);
			        i.addCategory(Intent.CATEGORY_HOME);
			        activity.startActivity(i);
				}
			});
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}
	
	private void showDebugBtns() {
		// Only in debug mode with the devel file present. The button row is created once and
		// tagged, so later calls from resumeAds only find it and recolor the ads button.
		if(getAdManagerCallback().isInDebugMode() && AdManager.checkAdsDevelFileExist()) {
			FrameLayout contentView = (FrameLayout)activity.findViewById(android.R.id.content);
			LinearLayout btns = (LinearLayout)contentView.findViewWithTag("debug_ads_btns_layout");
			Button debugAdsBtn;
			if(btns == null) {
				debugAdsBtn = new Button(activity);
				debugAdsBtn.setTag("debug_ads_btn");
				debugAdsBtn.setText("ads");
				debugAdsBtn.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						fetchInterstitial();//Assumption this is called before showing
						startShowingInterstitialAd();
					}
				});
				
				Button settingsBtn = new Button(activity);
				settingsBtn.setText("...");
				settingsBtn.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						activity.showSettingsActivity();
					}
				});
				
				Button clipBtn = new Button(activity);
				clipBtn.setText("clip");
				clipBtn.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						clipManager.loadClip();
						startShowingVideoClip();
					}
				});
				
				btns = new LinearLayout(activity);
				btns.setTag("debug_ads_btns_layout");
				btns.addView(debugAdsBtn);
				btns.addView(settingsBtn);
				btns.addView(clipBtn);
				contentView.addView(btns, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
			} else {
				debugAdsBtn = (Button)btns.findViewWithTag("debug_ads_btn");
			}
			
			if(!isPostitialReady()) {
				// White text marks that no postitial is ready; otherwise the colors are copied
				// from child index 1.
				debugAdsBtn.setTextColor(Color.WHITE);
			} else {
				// The "..." button keeps the default colors.
				debugAdsBtn.setTextColor(((Button)btns.getChildAt(1)).getTextColors());
			}
		}
	}
	
	@UnityCallback
	public void PrepareO7InterstitialAd(final String url, final String channel) {
		UnityHelper.runOnUiThreadCustom(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread; url and channel are passed through unchanged.
				activity.getSoftViewHandler().getInterstitialManager().preloadInterstitialAsync(url, channel);
			}
		});
	}
	
	@UnityCallback
	public boolean OpenO7InterstitialAd(final String channel) {
		
		// The method returns true before this work runs; the channel is marked not ready first,
		// and Unity gets a cancel message if no soft view opened.
		UnityHelper.runOnUiThreadCustom(new Runnable() {
			@Override
			public void run() {
				setO7InterstitialAdReady(channel, false);	//channel not ready anymore
		        if(activity.getSoftViewHandler().checkAndOpenSoftView(CommonSoftViews.O7_INTERSTITIAL) == null) {
		            UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
		        }
			}
		});
		return true;
	}
	
	public static void setO7InterstitialAdReady(final String channel, final boolean ready) {
		// Sends a JSON object in insertion order, e.g. channel "x" and ready false give
		// {"id":"x","ready":false}.
		JsonObject obj = new JsonObject();
		obj.addProperty("id", channel);
		obj.addProperty("ready", ready);
		UnityHelper.unitySendMessage("_SetO7InterstitialAdReady", obj.toString());
	}
}

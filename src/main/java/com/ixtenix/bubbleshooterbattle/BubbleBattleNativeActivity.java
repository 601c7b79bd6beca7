/*
 * Creates and wires every manager in onCreateManagers, then drives their sessions through the
 * activity lifecycle and hands them out through getters. Setup runs in dependency order: the
 * overlay views first, then the network identity, then the soft views and news, then the social,
 * store and ad managers, and the grid last. The grid manager is wired to the ad manager's provider
 * callback, and each finished grid download preloads the news. Analytics and tracker sessions open
 * in onStart and close in onStop. The back key reaches soft views and ads before the engine.
 */
package com.ixtenix.bubbleshooterbattle;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;

import com.ixtenix.bubbleshooterbattle.news.BBNewsReportingClient;
import com.ixtenix.bubbleshooterbattle.purchases.BBPurchaseManager;
import com.ixtenix.bubbleshooterbattle.settings.AppSettings;
import com.ixtenix.bubbleshooterbattle.splash.SplashScreenProgressBar;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.unity.InAppPushNotificationBlocker;
import com.ixtenix.unity.SoftViewHandler;
import com.ixtenix.unity.UnityHelper;
import com.ixtenix.unity.audio.recording.UnityAudioManager;
import com.ixtenix.unity.exceptions.TopExceptionHandler;
import com.ixtenix.unity.social.Facebook;
import com.ixtenix.unity.social.Vkontakte;
import com.ixtenix.unity.splash.SplashView;
import com.ixtenix.unity.store.settings.BaseStoreSettings;

/**
 * The game activity: the engine's view with the game's overlay (ads, soft views, splash) on top,
 * and the owner of every manager the engine calls.
 */
public class BubbleBattleNativeActivity extends UnityHelper {

	/**
	 * Handed to the network layer as the grid URL prefix during setup.
	 */
	public static final String GRID_URL_PREFIX = "http://apps.backend.example/rest/talkingFriends/v2/Android";

	private SplashView splashView;
	private SplashScreenProgressBar splashProgressBar;
	private GridManager gridManager;
	private EventTracker eventTracker;
	/**
	 * Built with the activity rather than in onCreateManagers, so getSettings never returns null,
	 * even before setup.
	 */
	private final AppSettings settings = new AppSettings();
	private Facebook facebook;
	private Vkontakte vkontakte;
	private BBPurchaseManager purchaseManager;
	private BBGameCenter gameCenter;
	private UnityAudioManager audioManager;
	private InAppPushNotificationBlocker pushBlocker;
	private SoftNewsManager softNewsManager;
	private BBAdManager adManager;

	@Override
	protected void onCreateManagers(Bundle savedInstanceState) {
		// Created first, so it already exists while the rest of the setup runs.
		new TopExceptionHandler(this);
		// The overlay must be added before the lookups below, because the splash view and progress
		// bar live in it.
		addContentView(getLayoutInflater().inflate(R.layout.game_overlay, null),
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		splashView = (SplashView) findViewById(R.id.splashView);
		splashProgressBar = (SplashScreenProgressBar) findViewById(R.id.splashProgressBar);

		// The package, version, user id, user agent and grid prefix are set before any manager
		// below is created.
		FunNetworks.setPackageName(getPackageName());
		FunNetworks.setVersion(BuildConfig.VERSION_NAME);
		FunNetworks.setUDID(Util.getUniqueUserID(this));
		// Yields a string of the form package/version (Android release; model).
		FunNetworks.setUserAgent(getPackageName() + "/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
		FunNetworks.setGridURLPrefix(GRID_URL_PREFIX);

		newsReportingClient = new BBNewsReportingClient(this);
		softViewHandler = new SoftViewHandler(this);
		EventBus.getInstance().addListener(-1, softViewHandler);
		EventBus.getInstance().addListener(-2, softViewHandler);
		softViewHandler.getYouTubeLoginView().setApiKeys(getString(R.string.youtube_client_id), getString(R.string.youtube_client_secret));
		softViewHandler.getYouTubeLoginView().setChannelId(getString(R.string.youtube_channel_id));
		// Needs the reporting client and the soft view handler's news helper, so it must follow
		// both.
		softNewsManager = new SoftNewsManager(this, newsReportingClient, softViewHandler.getNewsHTMLViewHelper());
		eventTracker = new EventTracker(this);

		facebook = new Facebook(this);
		vkontakte = new Vkontakte(this, getString(R.string.vk_app_id), getString(R.string.vk_group_id));
		purchaseManager = new BBPurchaseManager(this);
		gameCenter = new BBGameCenter(this);
		audioManager = new UnityAudioManager(this);
		adManager = new BBAdManager(this);
		// The news manager and the event tracker are given to the ad manager before the grid
		// manager takes its ad provider callback.
		adManager.setNewsManager(softNewsManager);
		adManager.setEventTracker(eventTracker);
		gridManager = new BubbleBattleGridManager(this, softViewHandler.getGridViewHelper());
		gridManager.setAdProvidersCallback(adManager.getAdProviderCallback());
		// Only the finished download matters here: each one, first install or not, preloads the
		// news; the loading-start hook does nothing.
		gridManager.setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
			@Override
			public void loadingStarted() {
			}

			@Override
			public void onGridDownloaded(boolean firstInstall, boolean showGridOnSuccess) {
				softNewsManager.preloadNewsAsync();
			}
		});
		// The first grid check runs at creation; onInternetConnectionEstablished repeats the same
		// call later.
		gridManager.gridCheck(false);
		new NetworkStateChangedReciever(this);
		pushBlocker = new InAppPushNotificationBlocker(this);
		// Re-registration for push happens only when the settings allow push for this activity.
		if (settings.allowPush(this)) {
			PushNotifications.reRegister(this, false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the session ends in onStop.
		Analytics.startSession(this, getString(R.string.flurry_api_key), false);
		eventTracker.startSession();
	}

	/** Back in the foreground: a new session, whose news is preloaded. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart runs only after onStop, so a first launch gets its news preload from the grid
		// download callback instead.
		softNewsManager.newSession();
		softNewsManager.preloadNewsAsync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		softNewsManager.onResume();
		// A start from a notification hands the push to the engine, as one arriving in the game.
		if (getIntent().hasExtra("launchedViaNotification")) {
			pushBlocker.onReceive(this, getIntent());
			// Removing the extra keeps the same intent from being handed over again on every later
			// onResume.
			getIntent().removeExtra("launchedViaNotification");
		}
	}

	@Override
	protected void onPause() {
		softNewsManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		eventTracker.endSession();
		// Publishing follows endSession, so whatever ending the session records is included.
		eventTracker.publishEvents();
		Analytics.endSession(this);
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to the view shown over the game first, then to the ads (an expanded
		// banner, the floater), and only then to the engine.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (softViewHandler.handleOnBackPressedEvent() || adManager.getAdManagerCallback().onBackButtonPressed())) {
			// The event is consumed and the engine never sees it; the ad callback is asked only
			// when no soft view took the key.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Wi-Fi came up: the grid is checked again. */
	public void onInternetConnectionEstablished() {
		gridManager.gridCheck(false);
	}

	public SplashView getSplashView() {
		return splashView;
	}

	public SplashScreenProgressBar getSplashProgressBar() {
		return splashProgressBar;
	}

	public GridManager getGridManager() {
		return gridManager;
	}

	public EventTracker getEventTracker() {
		return eventTracker;
	}

	/**
	 * BBAdManagerCallback and BBGameCenter cast the activity to reach these settings.
	 */
	public BaseStoreSettings getSettings() {
		return settings;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	public Vkontakte getVkontakte() {
		return vkontakte;
	}

	public BBPurchaseManager getPurchaseManager() {
		return purchaseManager;
	}

	public BBGameCenter getGameCenter() {
		return gameCenter;
	}

	public UnityAudioManager getAudioManager() {
		return audioManager;
	}

	/** For the engine: it tells the news when gameplay starts. */
	public SoftNewsManager getSoftNewsManager() {
		return softNewsManager;
	}

	public BBAdManager getAdManager() {
		return adManager;
	}
}

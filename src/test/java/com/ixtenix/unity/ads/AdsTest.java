/*
 * Checks the ad manager through a started game: banner provider order, interstitials, rewarded
 * clips, offer points, AdMarvel callback routing and banner layout edge cases. Most tests go
 * through startWithAds, which serves a grid, waits for it to be stored, enables ads, and waits for
 * the banner height to reach the engine. Results are read from printed engine messages, recorded
 * requests, and private fields read by reflection. registerClips injects clip networks into
 * ClipManager's providers map, and finish undoes Locale changes.
 */
package com.ixtenix.unity.ads;

import static com.ixtenix.bubbleshooterbattle.TestGame.requests;
import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;
import com.ixtenix.bubbleshooterbattle.R;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.AdMarvelManager;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AdProvider;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.clips.ClipManager;
import com.ixtenix.talkingfriends.clips.ClipProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;

@RunWith(DeviceRunner.class)
public class AdsTest {

	private static final String GRID = "rest/talkingFriends/v2/Android";

	private TestGame game;

	@After
	public void finish() {
		// Resets the default locale, which the locale order test changes for the whole JVM.
		Locale.setDefault(Locale.US);
		game.finish();
	}

	private BubbleBattleNativeActivity startWithAds(String grid) throws Exception {
		// Reuses a game that a test already made, so answers it served before calling here are
		// kept.
		if (game == null) {
			game = new TestGame();
		}
		game.serve(GRID, grid);
		final BubbleBattleNativeActivity activity = game.start();
		// the ads are set up from the grid stored
		waitFor(() -> Util.hasData(activity, "jsonResponse"));
		// Enabling ads builds the ad managers; the banner height message shows this has happened.
		activity.getAdManager().setAdsEnabled(true);
		waitFor(() -> game.printed().contains("UnitySendMessage NativeBridge _SetBannerAdHeight"));
		return activity;
	}

	@Test
	public void bannerProvidersComeInTheGridsOrder() throws Exception {
		// The managers keep the two providers in the order the grid names them and add the offline
		// provider last.
		final AdManager banners = startWithAds("{\"adProviderPriority\":[\"InMobi\",\"mopub\"]}").getAdManager().getAdManager();
		waitFor(() -> providers(banners).equals("[InMobiAdProvider, MoPubAdProvider, O7OffLineAdProvider]"));
	}

	@Test
	public void bannerProvidersWithoutTheGridsComeInTheLocalesOrder() throws Exception {
		// With an empty grid, the order comes from the default locale, here Korea.
		Locale.setDefault(Locale.KOREA);
		final AdManager banners = startWithAds("{}").getAdManager().getAdManager();
		waitFor(() -> providers(banners).equals("[MoPubAdProvider, InMobiAdProvider, AmAdProvider, MMAdProvider, O7OffLineAdProvider]"));
	}

	@Test
	public void withNoNetworkFillingEachCallSaysNothingIsThere() throws Exception {
		// One full-page provider with nothing to fill, no slow-connection block, and one clip
		// network.
		BubbleBattleNativeActivity activity = startWithAds(
				"{\"fullPageAdProviders\":[\"mopub\"],\"dontShowFullPageAdsOnSlowConnection\":false,\"adRewardsProviders\":[\"VungleClips\"]}");
		UnityAdManager ads = activity.getAdManager();
		ads.fetchInterstitial();
		// Gives the fetch time to fail before showing is asked for.
		TestGame.idle(1000);
		// Nothing is loaded, so showing is cancelled.
		ads.startShowingInterstitialAd();
		waitFor(() -> game.printed().contains("UnitySendMessage NativeBridge _NativeDialogCancelled"));
		ads.startShowingVideoClip();
		ads.setReadyToShowFloaterAd(true);
		// Long enough for any clip or floater callback to be printed.
		TestGame.idle(4000);
		assertFalse(game.printed().contains("_SetVideoClipAvailable") || game.printed().contains("_OnVideoClipCompletion"));
		// No postitial is ready, and quitting does not show one.
		assertFalse(ads.isPostitialReady() || ads.quitWithPostitial());
	}

	@Test
	public void serverToServerInterstitialComesFromTheServersTemplateNoneIsFetchedOverALoadedOneAndNoPostitialFollowsWithinTheTimespan() throws Exception {
		game = new TestGame();
		// The s2s template is copied into the served templates folder, where the grid's
		// s2sTemplateURLs points.
		new File(game.folder, "templates").mkdirs();
		Files.copy(new File("examples/ads/templates/setup.interstitial-Local.1.html.gz").toPath(),
				new File(game.folder, "templates/setup.interstitial-Local.1.html.gz").toPath());
		game.serve("s2s/ad.html", "<html><body>ad</body></html>").serve("s2s/impression", "");
		// One s2s provider, Local, 1, with ad and impression URLs in its JSON, plus a 60-second
		// full-screen timespan and a zero postitial interval.
		BubbleBattleNativeActivity activity = startWithAds("{\"fullPageAdProviders\":[\"s2s:Local:1:{\\\"ad\\\":\\\"http://apps.backend.example/s2s/ad.html\\\","
				+ "\\\"impression\\\":\\\"http://apps.backend.example/s2s/impression\\\"}\"],\"adFullScreenTimespan\":60,"
				+ "\"postitialIntervalSeconds\":0,\"dontShowFullPageAdsOnSlowConnection\":false,\"ad\":{\"s2sTemplateURLs\":[\"http://apps.backend.example/templates/\"]}}");
		UnityAdManager ads = activity.getAdManager();

		ads.fetchInterstitial();
		waitFor(() -> game.printed().contains("UnitySendMessage NativeBridge _SetInterstitialAdReady true"));
		// Fetching again while one ad is loaded makes no second ad request.
		ads.fetchInterstitial();
		TestGame.idle(2000);
		assertEquals(1, requests("GET /s2s/ad.html").size());
		// Before any interstitial is shown, a postitial may show.
		assertTrue(ads.getAdManagerCallback().canShowPostitial());
		ads.startShowingInterstitialAd();
		// Showing the ad pings its impression URL.
		waitFor(() -> requests("GET /s2s/impression").size() == 1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Back goes through the activity and closes the ad dialog.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A full-screen ad was just shown, inside the 60-second timespan, so no postitial may
		// follow.
		assertFalse(ads.getAdManagerCallback().canShowPostitial());
	}

	@Test
	public void clipComesFromTheNextProviderWhenLeadboltAndVungleAreNotReadyAndItsRewardGoesToTheEngine() throws Exception {
		// A clip network that is ready as soon as it waits and grants points when shown.
		registerClips(new ClipProvider() {
			@Override
			public String getName() {
				return "ReadyClips";
			}

			@Override
			public String getIapId() {
				return "ReadyClips";
			}

			@Override
			public boolean waitForAd() {
				// Marks the ad as ready for the clip manager.
				adReady = true;
				return true;
			}

			@Override
			public boolean showAd() {
				givePoints(false);
				return true;
			}
		});
		// The first two listed networks never become ready; ReadyClips comes third, with a pack of
		// 5.
		BubbleBattleNativeActivity activity = startWithAds("{\"adRewardsProviders\":[\"LeadboltClips\",\"VungleClips\",\"ReadyClips\"],"
				+ "\"iapuPacks\":[{\"id\":\"ReadyClips\",\"items\":[{\"amount\":5}]}]}");
		waitFor(() -> game.printed().contains("UnitySendMessage NativeBridge _SetVideoClipAvailable {\"amount\":5"));
		// Proves the first two networks were asked before the third was used.
		assertTrue(game.printed().contains("AppTracker load video") && game.printed().contains("Vungle isAdPlayable false"));
		activity.getAdManager().startShowingVideoClip();
		// The pack amount 5 goes to the engine, keyed by the network's id.
		waitFor(() -> game.printed().contains("UnitySendMessage NativeBridge _OnVideoClipCompletion {\"ReadyClips\":5}"));
	}

	@Test
	public void offerPointsFoundOnResumeGoToTheEngineAndAreSpentOnce() throws Exception {
		// The offers server holds 25 points and accepts spending them.
		game = new TestGame().serve("rest/talkingFriends/v2/offers/tnkfactory/points", "{\"points\":25}")
				.serve("rest/talkingFriends/v2/offers/tnkfactory/spend", "OK");
		startWithAds("{}");
		// The 25 points reach the engine without any call from the test once the game has started.
		waitFor(() -> game.printed().contains("UnitySendMessage NativeBridge _OnExternalAppOfferCompletion {\"tnkfactory\":25}"));
		TestGame.idle(1000);
		// After a second there is still one spend request, so the points are spent only once.
		assertEquals(1, requests("POST /rest/talkingFriends/v2/offers/tnkfactory/spend").size());
	}

	@Test
	public void clipPointsWaitingOnTheServerAreSpentAndGoToTheEngineWhenChecked() throws Exception {
		// A network that is ready but whose showing grants nothing, so the points must come from
		// the server.
		registerClips(new ClipProvider() {
			@Override
			public String getName() {
				return "PendingClips";
			}

			@Override
			public String getIapId() {
				return "PendingClips";
			}

			@Override
			public boolean waitForAd() {
				adReady = true;
				return true;
			}

			@Override
			public boolean showAd() {
				return false;
			}
		});
		game = new TestGame().serve("rest/talkingFriends/v2/offers/PendingClips/points", "{\"points\":7}")
				.serve("rest/talkingFriends/v2/offers/PendingClips/spend", "OK");
		BubbleBattleNativeActivity activity = startWithAds("{\"adRewardsProviders\":[\"PendingClips\"]}");
		waitFor(() -> game.printed().contains("UnitySendMessage NativeBridge _SetVideoClipAvailable"));
		// checkPoints finds the 7 waiting points, spends them and sends them to the engine.
		activity.getAdManager().clipManager.checkPoints();
		waitFor(() -> game.printed().contains("UnitySendMessage NativeBridge _OnVideoClipCompletion {\"PendingClips\":7}"));
		assertEquals(1, requests("POST /rest/talkingFriends/v2/offers/PendingClips/spend").size());
	}

	@Test
	public void adMarvelCallbacksGoToTheRewardedVideoListenerForItsSiteAndToTheDefaultOneElse() throws Exception {
		startWithAds("{}");
		List<String> heard = new ArrayList<String>();
		AdMarvelManager manager = AdMarvelManager.getInstance();
		// The manager gets the ad callback before its listeners are set.
		manager.init(AdManager.getAdManagerCallback());
		manager.setInterstitialListener(adMarvelListener("default", heard));
		manager.setRewardedVideoListener(adMarvelListener("rewarded", heard));
		AdMarvelInterstitialAds ads = new AdMarvelInterstitialAds(game.controller.get(), 0, 0, 0, 0);
		// Before the rewarded site id is set, this request goes to the default listener.
		ads.requestNewInterstitialAd(game.controller.get(), null, "partner", "partner|reward");
		TestGame.idle(100);
		// From here on, partner|reward is the rewarded listener's site.
		AdParams.AdMarvel.rewardedVideoSiteId = AdParams.AdMarvel.testRewardedVideoSiteId = "reward";
		ads.requestNewInterstitialAd(game.controller.get(), null, "partner", "partner|reward");
		ads.requestNewInterstitialAd(game.controller.get(), null, "partner", "partner|other");
		TestGame.idle(100);
		// Only failures are recorded, one per request, as listener name and site id. The rewarded
		// listener hears only the request made after its site id was set.
		assertEquals("[default partner|reward, rewarded partner|reward, default partner|other]", heard.toString());
	}

	/** An AdMarvel listener that notes each ad it fails to get. */
	private static AdMarvelInterstitialAds.AdMarvelInterstitialAdListener adMarvelListener(final String name, final List<String> heard) {
		return new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener() {
			public void onRequestInterstitialAd() {
			}

			public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, String siteId, AdMarvelAd ad) {
			}

			public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork adNetwork, String siteId, int errorCode,
					AdMarvelUtils.ErrorReason errorReason) {
				heard.add(name + " " + siteId);
			}

			public void onCloseInterstitialAd() {
			}

			public void onAdmarvelActivityLaunched(AdMarvelActivity activity) {
			}

			public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity) {
			}

			public void onClickInterstitialAd(String clickUrl) {
			}

			public void onInterstitialDisplayed() {
			}
		};
	}

	@Test
	public void interstitialAskedForBeforeTheAdsAreEnabledIsCancelled() throws Exception {
		game = new TestGame();
		// Ads have not been enabled, so showing is answered with a cancel.
		game.start().getAdManager().startShowingInterstitialAd();
		waitFor(() -> game.printed().contains("UnitySendMessage NativeBridge _NativeDialogCancelled"));
	}

	@Test
	public void adsEnabledWhileTheActivityIsPausedStayPausedUntilItResumes() throws Exception {
		game = new TestGame().serve(GRID, "{}");
		final BubbleBattleNativeActivity activity = game.start();
		// Waits for the stored grid as startWithAds does, but enables ads only after pausing.
		waitFor(() -> Util.hasData(activity, "jsonResponse"));
		game.controller.pause();
		activity.getAdManager().setAdsEnabled(true);
		waitFor(() -> game.printed().contains("UnitySendMessage NativeBridge _SetBannerAdHeight"));
		// When ads come up while the activity is paused, the manager records that it is paused.
		assertEquals(true, field(activity.getAdManager(), "activityPaused"));
		game.controller.resume();
		TestGame.idle(500);
		// Resuming resumes the ads exactly once.
		assertEquals(1, field(activity.getAdManager(), "nResumed"));
	}

	@Test
	public void bannerIsHiddenWhenTheAdsAreDisabled() throws Exception {
		final BubbleBattleNativeActivity activity = startWithAds("{}");
		activity.getAdManager().setBannerAdVisible(true);
		// Visibility is set asynchronously, so it is polled.
		waitFor(() -> activity.findViewById(R.id.adLayout).getVisibility() == View.VISIBLE);
		activity.getAdManager().setAdsEnabled(false);
		TestGame.idle(1000);
		// Disabling hides the ad layout as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.adLayout).getVisibility());
	}

	/**
	 * Reads a private UnityAdManager field by reflection.
	 */
	private static Object field(UnityAdManager ads, String name) throws Exception {
		Field field = UnityAdManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(ads);
	}

	@Test
	public void interstitialMadeWithoutACallbackListsItsProviders() throws Exception {
		game = new TestGame();
		// A new Interstitial made with no callback still lists applovin among its providers.
		assertTrue(Arrays.asList(new Interstitial().getAvailableProviders()).contains("applovin"));
	}

	@Test
	public void interstitialTimespanWithoutTheStoredGridIsTheDefault() throws Exception {
		BubbleBattleNativeActivity activity = startWithAds("{\"adFullScreenTimespan\":60}");
		// With the stored grid deleted, the grid's 60 is no longer seen, and the timespan falls
		// back to 300.
		activity.deleteFile("jsonResponse");
		assertEquals(300, activity.getAdManager().getInterstitial().getAdFullScreenTimespan());
	}

	@Test
	public void bannerSizeAskedOffTheUiThreadComesBackWhenTheContainerCannotBeMeasured() throws Exception {
		BubbleBattleNativeActivity activity = startWithAds("{}");
		View container = activity.findViewById(R.id.activead);
		ViewGroup parent = (ViewGroup) container.getParent();
		// This onMeasure sets no size, and Android's measure then throws, so this container cannot
		// be measured.
		RelativeLayout unmeasurable = new RelativeLayout(activity) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			}
		};
		unmeasurable.setId(R.id.activead);
		unmeasurable.setVisibility(View.GONE);
		parent.removeView(container);
		parent.addView(unmeasurable);
		// A new banner manager built over the replaced container's ids.
		final AdManager banners = new AdManager(activity.getAdManager().getAdManagerCallback(), R.id.activead, R.id.inactivead);
		// getAdWidthLP runs on a background thread, away from the UI thread; the thread is a
		// daemon so a stuck call cannot keep the JVM alive.
		final FutureTask<Integer> width = new FutureTask<Integer>(() -> banners.getAdWidthLP());
		Thread thread = new Thread(width);
		thread.setDaemon(true);
		thread.start();
		waitFor(() -> width.isDone());
		// The width comes back as 0 when the container cannot be measured.
		assertEquals(0, (int) width.get());
	}

	@Test
	public void bannerStatsStoredAsNullStartEmpty() throws Exception {
		BubbleBattleNativeActivity activity = startWithAds("{}");
		// The stats key holds the text null; a new manager built afterwards must still have a
		// stats object.
		Util.storeData(activity, "com.ixtenix.talkingfriends.ad.AdManager.AdStats", "null");
		AdManager banners = new AdManager(activity.getAdManager().getAdManagerCallback(), R.id.activead, R.id.inactivead);
		Field stats = AdManager.class.getDeclaredField("adStats");
		stats.setAccessible(true);
		assertNotNull(stats.get(banners));
	}

	/**
	 * Returns the names in the private adProviders list, in order, read from a copy of the list.
	 */
	private static String providers(AdManager banners) throws Exception {
		Field field = AdManager.class.getDeclaredField("adProviders");
		field.setAccessible(true);
		List<String> names = new ArrayList<String>();
		for (AdProvider provider : new ArrayList<AdProvider>((List<AdProvider>) field.get(banners))) {
			names.add(provider.getName());
		}
		return names.toString();
	}

	/** Puts a clip network, as its SDK would be, among the clip manager's. */
	private static void registerClips(ClipProvider provider) throws Exception {
		// providers is a private static map from network name to provider, hence get(null).
		Field field = ClipManager.class.getDeclaredField("providers");
		field.setAccessible(true);
		((Map<String, ClipProvider>) field.get(null)).put(provider.getName(), provider);
	}
}

/*
 * Checks the O7 interstitial flow. The manager fetches the server's interstitial data, the view
 * helper preloads its page, and the loaded callback receives the result. The callback stores the
 * data in the `loaded` field, and the tests wait on that field. JUnit creates a new instance for
 * each test, so the field starts out null each time.
 */
package com.ixtenix.unity.o7interstitial;

import static com.ixtenix.bubbleshooterbattle.TestGame.requests;
import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.unity.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

@RunWith(DeviceRunner.class)
public class O7InterstitialTest {

	private TestGame game;
	private O7InterstitialData loaded;

	@After
	public void finish() {
		game.finish();
	}

	@Test
	public void interstitialPreloadsTheServersPageAndReportsReady() throws Exception {
		// The served JSON supplies the page URL, another app's id and a close URL, and the manager
		// builds its `O7InterstitialData` from these.
		game = new TestGame().serve("o7interstitial",
				"{\"fullScreenNewsHtmlUrl\":\"http://apps.backend.example/o7/index.html?a=1\",\"appId\":\"com.other.game\",\"closeUrl\":\"http://apps.backend.example/o7/close?a=1\"}");
		BubbleBattleNativeActivity activity = game.start();
		// `hideImpl` is routed straight to `hide()`.
		final O7InterstitialViewHelper view = new O7InterstitialViewHelper(activity, R.id.softViewPlaceholder) {
			@Override
			public void hideImpl() {
				hide();
			}
		};
		final O7InterstitialManager manager = new O7InterstitialManager(activity, view);
		manager.setCallback(new O7InterstitialLoadedCallback() {
			@Override
			public void onInterstitialLoaded(O7InterstitialData data) {
				loaded = data;
			}
		});

		// The channel id passed here must come back unchanged in the loaded data.
		manager.preloadInterstitialAsync("http://apps.backend.example/o7interstitial", "main-menu");
		waitFor(() -> loaded != null);
		// Exactly one GET request is made, with devel=false as its first query parameter.
		assertTrue(requests("GET /o7interstitial/?devel=false&").size() == 1);
		assertEquals("main-menu", loaded.channelId);
		// The page URL keeps its own query, and a jb parameter is appended with "&" because a "?"
		// is already present.
		assertTrue(loaded.fullScreenNewsHtmlUrl.startsWith("http://apps.backend.example/o7/index.html?a=1&jb="));
		// Once loaded, the view counts as preloaded and the manager still treats the interstitial
		// as pending.
		assertTrue(view.isPreloaded() && manager.interstitialPending(loaded));
	}

	@Test
	public void secondPreloadReportsItsOwnInterstitial() throws Exception {
		game = new TestGame();
		BubbleBattleNativeActivity activity = game.start();
		O7InterstitialViewHelper view = new O7InterstitialViewHelper(activity, R.id.softViewPlaceholder) {
			@Override
			public void hideImpl() {
				hide();
			}
		};
		O7InterstitialLoadedCallback callback = new O7InterstitialLoadedCallback() {
			@Override
			public void onInterstitialLoaded(O7InterstitialData data) {
				loaded = data;
			}
		};
		final O7InterstitialData first = new O7InterstitialData();
		first.fullScreenNewsHtmlUrl = "http://apps.backend.example/o7/index.html?a=1";
		// The first preload must finish and report before the second one starts.
		view.preload(first, callback);
		waitFor(() -> loaded == first);
		final O7InterstitialData second = new O7InterstitialData();
		second.fullScreenNewsHtmlUrl = "http://apps.backend.example/o7/index.html?a=2";
		view.preload(second, callback);
		// Two seconds of idle time let any late report from the first page arrive; the last report
		// must still be the second data object.
		TestGame.idle(2000);
		assertSame(second, loaded);
	}
}

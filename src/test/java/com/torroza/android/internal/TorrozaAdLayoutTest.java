/*
 * Checks how a TorrozaAdLayout loads an ad's HTML into its web view, with a base URL derived from
 * the ad tag's request URL, and how that web view moves between the banner and a full-screen
 * activity. A finished load puts the layout into its TorrozaAdSwitcher at the ad's size. After
 * that, the web view client's callbacks drive the rest: a link starts an ACTION_VIEW intent, and
 * the mm4rm expand and collapse URLs move the web view into TorrozaActivity and back.
 */
package com.torroza.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtenix.bubbleshooterbattle.DeviceRunner;
import com.torroza.android.TorrozaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(DeviceRunner.class)
public class TorrozaAdLayoutTest {

	private static final String HTML = "<html><body><a href='http://shop.example/deal'>Deal</a></body></html>";

	@Test
	public void requestUrlWithoutPathGivesTheHostAsBase() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		TorrozaContext.init(game);
		TorrozaAdSwitcher banner = new TorrozaAdSwitcher(game);
		// The request URL has no path, so the base keeps only the scheme and host and drops the
		// query.
		TorrozaAd ad = new TorrozaAd("top", new AdTag("http://ads.example?pos=top"), HTML, 300, 50, false, null, banner);
		TorrozaAdLayout layout = new TorrozaAdLayout(ad, game);
		WebView web = (WebView) layout.getChildAt(0);
		assertEquals("http://ads.example", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void adPageLoadsAndMm4rmExpandsFullScreenAndCollapsesBack() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		TorrozaContext.init(game);
		TorrozaAdSwitcher banner = new TorrozaAdSwitcher(game);
		// The switcher is put on screen first, so the layout it takes later is attached to a
		// window.
		game.setContentView(banner);
		TorrozaAd ad = new TorrozaAd("top", new AdTag("http://ads.example/serve/html/request?pos=top"), HTML, 300, 50, true,
				null, banner);
		TorrozaAdLayout layout = new TorrozaAdLayout(ad, game);
		WebView web = (WebView) layout.getChildAt(0);
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals(HTML, loaded.data);
		assertEquals("http://ads.example/serve/html", loaded.baseUrl);

		// the page finishes loading: the switcher shows the banner
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(banner, layout.getParent());
		assertEquals(300, web.getLayoutParams().width);
		assertEquals(50, web.getLayoutParams().height);
		// Robolectric's web view leaves its frame to the missing browser engine: give it the one a device gives
		web.setRight(300);
		web.setBottom(50);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// a link opens the browser and keeps the ad page
		assertTrue(client.shouldOverrideUrlLoading(web, "http://shop.example/deal"));
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://shop.example/deal", browser.getDataString());

		// the page asks to expand: the web view moves into a full-screen layout shown by TorrozaActivity
		client.onLoadResource(web, "http://ads.example/serve/mm4rm?mm4rm=expand");
		// Runs the main looper's pending work; after it the layout is empty, because the web view
		// has left it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, layout.getChildCount());
		Intent expand = shadowOf(game).getNextStartedActivity();
		assertEquals(TorrozaActivity.class.getName(), expand.getComponent().getClassName());
		// Robolectric only records the started intent, so the test builds TorrozaActivity from it;
		// setting it up is what puts the web view under its decor view.
		ActivityController<TorrozaActivity> full = Robolectric.buildActivity(TorrozaActivity.class, expand).setup();
		assertSame(full.get().getWindow().getDecorView(), web.getRootView());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);

		// the page asks to collapse: TorrozaActivity closes and the web view is back in the banner at its size
		client.onLoadResource(web, "http://ads.example/serve/mm4rm?mm4rm=collapse");
		assertTrue(full.get().isFinishing());
		// Takes the finishing activity through pause, stop and destroy, as the system would,
		// before the looper runs again.
		full.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(layout, web.getParent());
		// A window token shows the web view is attached again, through the layout, to the game's
		// window.
		assertNotNull(web.getWindowToken());
		assertEquals(300, web.getLayoutParams().width);
		assertEquals(50, web.getLayoutParams().height);
	}
}

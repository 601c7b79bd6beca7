/*
 * Checks the ad banner's offline fallback: a house banner is the only one shown while the network
 * is gone, and it stays after the network returns and the grid's MoPub provider starts loading.
 * Its click must reach the engine. The test switches the active network off and back on through
 * the connectivity shadow. `houseBanner` searches the ad layout's view tree for the fallback
 * button.
 */
package com.ixtenix.unity.ads;

import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;
import com.ixtenix.bubbleshooterbattle.R;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.funnetworks.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The banner runs once in a process (its rotation keeps its thread), so it has a class of its own. */
@RunWith(DeviceRunner.class)
public class BannerTest {

	private TestGame game;

	@After
	public void finish() {
		game.finish();
	}

	@Test
	public void houseBannerIsTheOnlyCandidateOfflineStaysWhenTheGridsProvidersFailAndItsClickGoesToTheEngine() throws Exception {
		// The served grid lists MoPub as the only ad provider, so any "MoPubView loadAd" line in
		// the output comes from that provider.
		game = new TestGame().serve("rest/talkingFriends/v2/Android", "{\"adProviderPriority\":[\"mopub\"]}");
		final BubbleBattleNativeActivity activity = game.start();
		waitFor(() -> Util.hasData(activity, "jsonResponse"));
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The real network info is kept so that it can be restored later; a null active network
		// makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		activity.getAdManager().setAdsEnabled(true);
		// Showing the banner is requested only after the height message has reached the engine, so
		// the ad manager has finished setting up.
		waitFor(() -> game.printed().contains("UnitySendMessage NativeBridge _SetBannerAdHeight"));
		activity.getAdManager().setBannerAdVisible(true);
		waitFor(() -> houseBanner(activity.findViewById(R.id.adLayout)) != null);
		// Six seconds of idle time give the banner rotation its chance to try a provider; while
		// offline, none may load.
		TestGame.idle(6000);
		assertFalse(game.printed().contains("MoPubView loadAd"));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		waitFor(() -> game.printed().contains("MoPubView loadAd"));
		TestGame.idle(1000);
		// After MoPub has started loading, the house banner must still be present and shown.
		Button banner = houseBanner(activity.findViewById(R.id.adLayout));
		assertTrue(banner.performClick());
		assertTrue(game.printed().contains("UnitySendMessage NativeBridge _OnOfflineBannerAdPress"));
	}

	/**
	 * Searches depth first and returns the first shown Button whose text equals the offline_banner
	 * string, or null if there is none; `isShown` also requires every ancestor to be visible.
	 */
	private static Button houseBanner(View view) {
		if (view instanceof Button && view.isShown()
				&& ((Button) view).getText().toString().equals(view.getContext().getString(R.string.offline_banner))) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = houseBanner(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

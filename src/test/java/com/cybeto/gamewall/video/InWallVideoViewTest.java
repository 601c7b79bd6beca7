/*
 * Tests the in-wall video view, which plays an offer's video inside the game wall. The controls
 * dim after three seconds of playback. A view with no offer or no video still builds and removes
 * without playing. A full play counts down, mutes, saves the mute choice and rewards the offer
 * once. Before building a view, each test registers media info for the video with the shadow media
 * player, so playback prepares and runs as the main looper is advanced.
 */
package com.cybeto.gamewall.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybeto.gamewall.R;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(DeviceRunner.class)
public class InWallVideoViewTest {

	private static final String VIDEO_URL = "http://videos.bee7.example/offer-42.mp4";

	/**
	 * A fixed offer whose video URL matches the media registered with the shadow player; the test
	 * reads its reward and campaign values only through the view.
	 */
	private static class Offer implements AppOffer {
		public String getId() { return "offer-42"; }
		public long getCampaignId() { return 7; }
		public String getLocalizedName() { return "Puzzle Quest"; }
		public String getVideoUrl() { return VIDEO_URL; }
		public String getCreativeUrl() { return null; }
		public int getVideoReward() { return 5; }
		public URL getIconUrl(IconUrlSize size) { return null; }
	}

	/**
	 * A publisher with the inline-reward prequalification type and a global config built with 1.
	 */
	private static Publisher publisher() {
		return new Publisher(new AppOffersModel(AppOffersModel.VideoPrequalType.INLINE_REWARD,
				new AppOffersModel.VideoPrequalGlobalConfig(1)));
	}

	@Test
	public void controlsDimmedAfterThreeSecondsCountAsHidden() {
		// The media is 10000 ms long and takes 500 ms to prepare, so 600 ms of looper time is
		// enough to get the video playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO_URL), new ShadowMediaPlayer.MediaInfo(10000, 500));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InWallVideoView view = new InWallVideoView(activity, new Offer(), new AppOfferWithResult(), publisher(), null,
				null, null);
		activity.setContentView(view);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(Duration.ofMillis(600));
		// At 600 ms playback has just begun, and the controls are not yet counted as hidden.
		assertFalse(view.controlsHidden);
		looper.idleFor(Duration.ofMillis(3000));
		// Another 3000 ms of playback passes, and the dimmed controls now count as hidden.
		assertTrue(view.controlsHidden);
	}

	@Test
	public void viewWithoutOfferOrVideoShowsTheDefaultIconAndRemovesQuietly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With a null offer and result, the view must still build and remove without error, and
		// its call-to-action image gets a default drawable.
		InWallVideoView noOffer = new InWallVideoView(activity, null, null, publisher(), null, null, null);
		noOffer.remove();
		// An offer with no video URL; after removal the view must report that no video is playing.
		InWallVideoView noVideo = new InWallVideoView(activity, new Offer() {
			@Override
			public String getVideoUrl() { return null; }
		}, new AppOfferWithResult(), publisher(), null, null, null);
		noVideo.remove();
		assertFalse(noVideo.isVideoPlaying());
		ImageView cta = noOffer.findViewById(R.id.gamewallGamesListCTAImage);
		assertNotNull(cta.getDrawable());
	}

	@Test
	public void videoPlaysCountsDownMutesAndRewardsTheWatchedOffer() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO_URL), new ShadowMediaPlayer.MediaInfo(10000, 500));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> watchedPercents = new ArrayList<>();
		// Overrides the watched callback to record each percent reported, so the test can check it
		// fires once near the end.
		Publisher publisher = new Publisher(new AppOffersModel(AppOffersModel.VideoPrequalType.INLINE_REWARD,
				new AppOffersModel.VideoPrequalGlobalConfig(1))) {
			@Override
			public void onVideoPrequalificationWatched(String offerId, int percent, int reward) {
				watchedPercents.add(percent);
			}
		};
		final List<AppOffer> rewarded = new ArrayList<>();
		Offer offer = new Offer();
		InWallVideoView view = new InWallVideoView(activity, offer, new AppOfferWithResult(), publisher, null,
				rewarded::add, null);
		activity.setContentView(view);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs the queued work, while the video is still inside its 500 ms preparation, so the
		// progress bar is still visible.
		looper.idle();
		View controls = view.findViewById(R.id.ingamewall_top_controls_layout);
		TextView counter = view.findViewById(R.id.ingamewall_video_counter);
		assertEquals(View.VISIBLE, view.findViewById(R.id.progressBar).getVisibility());

		// At 600 ms, past the preparation, the video plays: the progress bar is gone, the controls
		// are fully opaque, and the counter shows 10 seconds for the 10000 ms video.
		looper.idleFor(Duration.ofMillis(600));
		assertTrue(view.isVideoPlaying());
		assertEquals(View.GONE, view.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.VISIBLE, controls.getVisibility());
		assertEquals(1f, controls.getAlpha(), 0f);
		assertEquals("10", counter.getText().toString());

		// At 3 s into playback the counter reads 10 - 3 = 7, and the controls have dimmed to 0.75
		// alpha.
		looper.idleFor(Duration.ofMillis(3000));
		assertEquals("7", counter.getText().toString());
		assertEquals(0.75f, controls.getAlpha(), 0f);

		ImageView mute = view.findViewById(R.id.ingamewall_video_mute);
		int soundOn = shadowOf(mute.getDrawable()).getCreatedFromResId();
		// Clicking mute swaps the icon from sound on to sound off and stores the mute choice in
		// the player's shared preferences.
		mute.performClick();
		assertEquals(R.drawable.bee7_btn_sound_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.bee7_btn_sound_on, soundOn);
		assertTrue(activity.getSharedPreferences("bee7PlayerConf", 0).getBoolean("pref_player_mute_conf_key", false));

		// No reward is given before the end. Another 7000 ms reaches the full 10000 ms: the
		// counter reads 0, the same offer object is rewarded once, a watched percent of 98 or more
		// is reported once, and the controls give way to the call-to-action layout.
		assertTrue(rewarded.isEmpty());
		looper.idleFor(Duration.ofMillis(7000));
		assertEquals("0", counter.getText().toString());
		assertEquals(1, rewarded.size());
		assertTrue(rewarded.get(0) == offer);
		assertEquals(1, watchedPercents.size());
		assertTrue(watchedPercents.get(0) >= 98);
		assertEquals(View.GONE, controls.getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.ingamewall_cta_layout).getVisibility());
	}
}

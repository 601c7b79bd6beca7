/*
 * Tests that the ad's video view keeps its position across a pause. After a seek to 4200 ms,
 * pausing saves that position. A seek to 0 made while paused is then undone by resume, which goes
 * back to 4200 ms and starts playing again.
 */
package com.alrano.android.advert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alrano.android.module.AppAd;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(DeviceRunner.class)
public class AppVideoViewTest {

	@Test
	public void pauseKeepsThePositionAndResumePlaysOnFromIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppVideoView video = new AppVideoView(activity, new AppAd(null, "http://ads.example/v.mp4", 0, 5));
		activity.setContentView(video);
		video.setVideoPath("http://ads.example/v.mp4");
		video.start();
		video.seekTo(4200);

		video.onPause();
		ShadowVideoView shadow = shadowOf(video);
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		// Moves the position away, so the check after resume shows the saved position being
		// restored rather than the current one kept.
		video.seekTo(0);

		video.onResume();
		assertEquals(4200, video.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
	}
}

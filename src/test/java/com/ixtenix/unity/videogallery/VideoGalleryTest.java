/*
 * Checks the URL that the video gallery activity loads into its WebView. The gallery page URL is
 * read from the "prefs" preferences, and the video comes from the intent's "vid" extra. Each test
 * starts with a plain HTML page stored; the zip test replaces it.
 */
package com.ixtenix.unity.videogallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.ixtenix.unity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(DeviceRunner.class)
public class VideoGalleryTest {

	@Before
	public void storeGalleryPage() {
		// the gallery page that the grid names
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
				.putString("videoGalleryHtmlUrl", "http://apps.backend.example/gallery/index.html").commit();
	}

	/**
	 * Builds and sets up the activity with the given value as the "vid" extra.
	 */
	private Activity open(String vid) {
		return Robolectric.buildActivity(VideoGalleryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VideoGalleryActivity.class).putExtra("vid", vid)).setup().get();
	}

	/**
	 * Returns the WebView's last loaded URL, or null if it has loaded nothing.
	 */
	private String shownUrl(Activity gallery) {
		return shadowOf((WebView) gallery.findViewById(R.id.videoGalleryWebView)).getLastLoadedUrl();
	}

	@Test
	public void galleryPlaysTheVideoAskedForAndBackClosesIt() {
		Activity gallery = open("v123");
		// The vid is appended as the page URL's first query parameter.
		assertEquals("http://apps.backend.example/gallery/index.html?vid=v123", shownUrl(gallery));
		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void videoParametersAreHandedToThePage() {
		// A "?" inside the vid becomes "&", so "v123?autoplay=1&t=30" yields
		// "?vid=v123&autoplay=1&t=30".
		Activity gallery = open("v123?autoplay=1&t=30");
		assertEquals("http://apps.backend.example/gallery/index.html?vid=v123&autoplay=1&t=30", shownUrl(gallery));
	}

	@Test
	public void aZippedPageIsNotShownBeforeItIsUnpacked() {
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
				.putString("videoGalleryHtmlUrl", "http://apps.backend.example/vg/films.zip").commit();
		// For a .zip page nothing has been loaded yet, so the last loaded URL is null.
		assertNull(shownUrl(open("v123")));
	}
}

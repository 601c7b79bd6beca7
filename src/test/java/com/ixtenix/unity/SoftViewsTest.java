/*
 * Checks the soft views that open over the engine: grid, gallery, news and interstitial dialogs.
 * Each view is asked for by a negative id. Opening one pauses the engine, a second open is refused
 * while it shows, and closing it resumes the engine; engine() reads this from the printed pause
 * and resume lines. News comes from the grid and is shown once a session, but not in a fresh
 * install's first session. It uses a local zip container only when the page hashes to the grid's
 * SHA-1, and a downloaded news video replaces a partial file.
 */
package com.ixtenix.unity;

import static com.ixtenix.bubbleshooterbattle.TestGame.requests;
import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.bubbleshooterbattle.news.BBNewsReportingClient;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(DeviceRunner.class)
public class SoftViewsTest {

	/**
	 * Grid path served to every test that needs a grid.
	 */
	private static final String GRID = "rest/talkingFriends/v2/Android";
	/**
	 * News page URL; its query n=1 must survive when a local container replaces the host.
	 */
	private static final String NEWS = "http://apps.backend.example/news/index.html?n=1";

	private TestGame game;

	@After
	public void finish() {
		game.finish();
	}

	@Test
	public void eachViewOpensByIdOverThePausedEngineRefusesASecondAndBackClosesIt() throws Exception {
		// The grid gives the grid and video gallery page URLs, and the o7interstitial answer gives
		// the interstitial page.
		game = new TestGame().serve(GRID, "{\"gridHtmlUrl\":\"http://apps.backend.example/grid/index.html?a=1\","
				+ "\"videoGalleryHtmlUrl\":\"http://apps.backend.example/gallery/index.html\"}")
				.serve("o7interstitial", "{\"fullScreenNewsHtmlUrl\":\"http://apps.backend.example/o7/index.html?a=1\",\"appId\":\"com.other.game\"}");
		final BubbleBattleNativeActivity activity = game.start();
		waitFor(() -> GridManager.getGridHtmlUrl(activity) != null);
		SoftViewHandler views = activity.getSoftViewHandler();

		// Ids -3 to -6 each open one soft view over the paused engine.
		for (int id : new int[] { -3, -4, -5, -6 }) {
			assertNotNull("view " + id, views.checkAndOpenSoftView(id));
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing() && engine().equals("pause"));
			// While a view shows, opening another gives null.
			assertNull(views.checkAndOpenSoftView(-3));
			// Back closes the dialog, and the engine is told to resume.
			dialog.onBackPressed();
			assertFalse(dialog.isShowing());
			assertEquals("resume", engine());
		}

		activity.getAdManager().PrepareO7InterstitialAd("http://apps.backend.example/o7interstitial", "menu");
		// The ad is prepared under placement menu and announced as ready for that id.
		waitFor(() -> game.printed().contains("_SetO7InterstitialAdReady {\"id\":\"menu\",\"ready\":true}"));
		activity.getAdManager().OpenO7InterstitialAd("menu");
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && engine().equals("pause"));
	}

	@Test
	public void newsIsShownByIdOnceASessionNotInAFreshInstallsFirstSessionAndItsClosePingsTheServer() throws Exception {
		// The page's SHA-1 as hex goes into the grid as newsContainerSha1, so the container served
		// below matches it.
		byte[] page = "<html>news</html>".getBytes("UTF-8");
		String sha1 = Util.toHexString(MessageDigest.getInstance("SHA-1").digest(page));
		game = new TestGame().serve(GRID, "{\"newsContainerSha1\":\"" + sha1 + "\",\"news\":{\"timestamp\":1,\"fullScreenNewsHtmlUrl\":\"" + NEWS
				+ "\",\"closeUrl\":\"http://apps.backend.example/news/close?n=1\",\"appId\":\"com.other.game\"}}").serve("news/close", "");
		serveContainer(sha1, page);
		final BubbleBattleNativeActivity activity = game.start();
		// On a fresh install's first session, the grid is fetched but news id -2 stays closed.
		activity.getSoftNewsManager().onGamePlayStart();
		waitFor(() -> requests("POST /" + GRID).size() == 1);
		// Gives time for any preload that would make the news openable.
		TestGame.idle(1000);
		assertNull(activity.getSoftViewHandler().checkAndOpenSoftView(-2));

		// A full pause, stop, restart, start and resume cycle starts a second session.
		game.controller.pause().stop().restart().start().resume();
		activity.getSoftNewsManager().onGamePlayStart();
		waitFor(() -> activity.getSoftNewsManager().isPreloaded());
		assertNotNull(activity.getSoftViewHandler().checkAndOpenSoftView(-2));
		TestGame.idle(1500);
		// A down and an up on the close view close the news.
		View close = ShadowDialog.getLatestDialog().findViewById(com.ixtenix.funnetworks.R.id.closeNewsHtml);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			close.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
		// Closing pings the close URL with a dtClose parameter added.
		waitFor(() -> requests("GET /news/close?n=1&dtClose=").size() == 1);
		assertEquals("resume", engine());
		// The news was shown once this session, so it does not open again.
		assertNull(activity.getSoftViewHandler().checkAndOpenSoftView(-2));
	}

	@Test
	public void newsContainerIsUsedOnlyWhenItsPageHasTheGridsSha1() throws Exception {
		game = new TestGame();
		BubbleBattleNativeActivity activity = game.start();
		byte[] page = "<html>news</html>".getBytes("UTF-8");
		String sha1 = Util.toHexString(MessageDigest.getInstance("SHA-1").digest(page));
		serveContainer(sha1, page);
		// A second container under a name that is not its page's SHA-1.
		serveContainer("0123456789abcdef0123456789abcdef01234567", page);

		// With a matching hash, the news URL becomes a file URL to the unpacked index.html, with
		// the query kept.
		assertTrue(activity.getSoftNewsManager().resolveNewsUrl(NEWS, sha1).matches("file://.*/index.html\\?n=1"));
		// When the hash does not match the page, the remote URL is returned unchanged.
		assertEquals(NEWS, activity.getSoftNewsManager().resolveNewsUrl(NEWS, "0123456789abcdef0123456789abcdef01234567"));
	}

	@Test
	public void newsVideoThatTheServerSendsWholeReplacesThePartOnDisk() throws Exception {
		String clip = "http://apps.backend.example/news/clip.mp4";
		game = new TestGame().serve(GRID, "{\"news\":{\"timestamp\":1,\"videoUrl\":\"" + clip + "\",\"appId\":\"com.other.game\"}}")
				.serve("news/clip.mp4", "the whole clip");
		final BubbleBattleNativeActivity activity = game.start();
		// The clip's local path is derived from its URL; a partial file is written there before
		// the download.
		File video = new File(Util.getStorageDir(activity), "videonews/" + Util.toFileName(clip) + ".mp4");
		video.getParentFile().mkdirs();
		// The file holds only the start of the served clip.
		Files.write(video.toPath(), "the whole".getBytes("UTF-8"));
		waitFor(() -> activity.getSharedPreferences("prefs", 0).contains("videoUrl"));

		// A new session preloads the news video, and the served whole clip replaces the file.
		game.controller.pause().stop().restart().start().resume();
		waitFor(() -> activity.getSoftNewsManager().isPreloaded());
		assertEquals("the whole clip", new String(Files.readAllBytes(video.toPath()), "UTF-8"));
	}

	@Test
	public void newsManagerWithoutAViewFollowsTheActivity() throws Exception {
		game = new TestGame();
		BubbleBattleNativeActivity activity = game.start();
		// Built with a null view; pause and resume must not fail, and nothing gets preloaded.
		SoftNewsManager news = new SoftNewsManager(activity, new BBNewsReportingClient(activity), null);
		news.onPause();
		news.onResume();
		assertFalse(news.isPreloaded());
	}

	/**
	 * Zips the page as a single index.html entry and writes it as news/<name>.zip under the served
	 * folder.
	 */
	private void serveContainer(String name, byte[] page) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("index.html"));
		out.write(page);
		out.close();
		new File(game.folder, "news").mkdirs();
		Files.write(new File(game.folder, "news/" + name + ".zip").toPath(), zip.toByteArray());
	}

	/** What the engine was last told: pause or resume. */
	private String engine() {
		String printed = game.printed();
		// Compares the last positions of the two lines. If pause was last printed at 120 and
		// resume at 80, the result is pause. If neither was printed, both are -1, so the result is
		// resume.
		return printed.lastIndexOf("UnityPlayer pause") > printed.lastIndexOf("UnityPlayer resume") ? "pause" : "resume";
	}
}

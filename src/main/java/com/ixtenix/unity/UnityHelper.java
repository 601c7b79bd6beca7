package com.ixtenix.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.gui.view.nonwardrobe.OffersViewHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * Base of the game activity: sends messages to the engine's receiver objects, pauses the engine
 * while a view covers it, and fires the activity lifecycle on the event bus.
 */
public abstract class UnityHelper extends UnityPlayerNativeActivity implements SoftNewsManager.NewsReportingClient,
		OffersViewHelper.NonWardrobeOffersCallback {

	/** The engine's receiver objects; the game's scripts must use the same names. */
	public static final String UNITY_MAIN_OBJECT = "NativeBridge";
	public static final String UNITY_FACEBOOK_OBJECT = "FacebookBridge";
	public static final String UNITY_VK_OBJECT = "VkontakteBridge";

	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** The news reports of the game; the news and grid views reach it through the activity. */
	protected SoftNewsManager.NewsReportingClient newsReportingClient;
	/** The views shown over the game: news, grid page, offers, video gallery, YouTube, O7 interstitial. */
	protected SoftViewHandler softViewHandler;

	private GoogleAnalytics ga;
	private Tracker tracker;
	private int unityPauseCount;
	private boolean paused = true;

	public static void unitySendMessage(String method, String message) {
		UnityPlayer.UnitySendMessage(UNITY_MAIN_OBJECT, method, message);
	}

	public static void unitySendMessageFB(String method, String message) {
		UnityPlayer.UnitySendMessage(UNITY_FACEBOOK_OBJECT, method, message);
	}

	public static void unitySendMessageVK(String method, String message) {
		UnityPlayer.UnitySendMessage(UNITY_VK_OBJECT, method, message);
	}

	/** Runs the runnable on the main thread; the engine calls in on its own thread. */
	public static void runOnUiThreadCustom(Runnable runnable) {
		uiHandler.post(runnable);
	}

	/** Creates and wires the managers; the -5 event follows, so they all receive it. */
	protected abstract void onCreateManagers(Bundle savedInstanceState);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ga = GoogleAnalytics.getInstance(this);
		tracker = ga.newTracker(getString(R.string.ga_tracking_id));
		onCreateManagers(savedInstanceState);
		EventBus.getInstance().fireEvent(-5, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getInstance().fireEvent(-3);
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if (unityPauseCount > 0) {
			mUnityPlayer.pause();
		}
		EventBus.getInstance().fireEvent(-1);
		EventBus.getInstance().fireEvent(MTTEvents.UNDER_SPLASH_AND_RESUME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		EventBus.getInstance().fireEvent(-2);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getInstance().fireEvent(-4);
	}

	@Override
	protected void onDestroy() {
		EventBus.getInstance().fireEvent(-6);
		EventBus.getInstance().removeAllListeners();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		EventBus.getInstance().fireEvent(-9, new ActivityResult(requestCode, resultCode, data));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		EventBus.getInstance().fireEvent(MTTEvents.MAIN_ACTIVITY_ON_SAVED_INSTANCE_STATE, outState);
	}

	/** Pauses the engine while a view covers it; calls nest, and only the first one pauses. */
	public void pauseUnity() {
		unityPauseCount++;
		if (unityPauseCount == 1 && !paused) {
			mUnityPlayer.pause();
		}
	}

	/** Undoes one pauseUnity; the engine resumes when the last one is undone. */
	public void resumeUnity() {
		if (unityPauseCount == 0) {
			return;
		}
		unityPauseCount--;
		if (unityPauseCount == 0 && !paused) {
			mUnityPlayer.resume();
		}
	}

	public boolean isPaused() {
		return paused;
	}

	/** Hands a push notification (its extras, and its id) to the engine. */
	public void onPushNotification(JsonObject data) {
		unitySendMessage("_OnPushNotification", data.toString());
	}

	public SoftViewHandler getSoftViewHandler() {
		return softViewHandler;
	}

	/** The default preferences, where the settings screen keeps the debug and notification settings. */
	public String getPreferencesName() {
		return getPackageName() + "_preferences";
	}

	public void showSettingsActivity() {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	@Override
	public void checkAndCloseOffersView() {
		softViewHandler.checkAndCloseSoftView(CommonSoftViews.OFFERS);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	public GoogleAnalytics getGA() {
		return ga;
	}

	public Tracker getTracker() {
		return tracker;
	}

	@Override
	public ReportingAPI getReport() {
		return newsReportingClient.getReport();
	}

	@Override
	public void setNewsShownTime(long now) {
		newsReportingClient.setNewsShownTime(now);
	}
}

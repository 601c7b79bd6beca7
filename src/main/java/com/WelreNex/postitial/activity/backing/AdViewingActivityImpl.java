/*
 * An ad-viewing activity that overrides hooks of AdViewingActivityBase, building its listener and
 * display sets from the ActivityConfig that Postitial.getPostitialAds returns for this context. It
 * shows an empty black window without a title bar. Pressing back sends the whole task to the
 * background and finishes the activity. When the activity stops and a primary listener is
 * configured, an ActivityStopTask for that listener is posted to the main thread to run three
 * seconds later.
 */
package com.WelreNex.postitial.activity.backing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import com.WelreNex.mopub.sdk.ActivityAdDisplay;
import com.WelreNex.mopub.sdk.ActivityConfig;
import com.WelreNex.mopub.sdk.ActivityListener;
import com.WelreNex.mopub.sdk.ActivityStopTask;
import com.WelreNex.mopub.sdk.AdDisplay;
import com.WelreNex.mopub.sdk.AdViewingActivityBase;
import com.WelreNex.mopub.sdk.DisplayFactory;
import com.WelreNex.mopub.sdk.FactoryException;
import com.WelreNex.mopub.sdk.ItemSet;
import com.WelreNex.mopub.sdk.Sentinel;
import com.WelreNex.postitial.Postitial;
import com.WelreNex.postitial.PostitialAds;

import java.util.HashSet;
import java.util.Set;

public class AdViewingActivityImpl extends AdViewingActivityBase {

	@SuppressWarnings("unused")
	private static final Sentinel sentinel = new Sentinel();
	
	/**
	 * Display for this activity itself, created once per instance; getDisplays appends it last, so
	 * even with no config the returned set holds one entry.
	 */
	private final AdDisplay activityDisplay = new ActivityAdDisplay(this);
	
	/**
	 * Yields null when either the ads object or its config is missing, so callers such as onStop
	 * must check before using the result.
	 */
	private ActivityListener getPrimaryListener() {
		PostitialAds ads = Postitial.getPostitialAds(this);
		if (ads == null) {
			return null;
		}
		ActivityConfig config = ads.getActivityConfig();
		if (config == null) {
			return null;
		}
		return config.primaryListener;
	}

	@Override
	protected final Set getListeners() {
		final Set res;
		PostitialAds ads = Postitial.getPostitialAds(this);
		
		// With ads present, the result is an ItemSet of the config's viewing listeners followed by
		// the primary listener; without ads it is an empty plain HashSet.
		if (ads != null) {
			res = new ItemSet();
			ActivityConfig config = ads.getActivityConfig();
			if (config != null) {
				res.addAll(config.getViewingListeners());
			}
			// Added without a null check, so when the config is missing the value added here is
			// null.
			res.add(getPrimaryListener());
		} else {
			res = new HashSet();
		}
		return res;
	}

	@Override
	protected final Set getDisplays() {
		final PostitialAds ads = Postitial.getPostitialAds(this);
		final Set res = new ItemSet();
		
		if (ads != null) {
			final ActivityConfig config = ads.getActivityConfig();
			if (config != null) {
				final Set factories = config.getViewingFactories();
				// A factory that throws FactoryException adds nothing, so the set ends up with one
				// display per successful factory plus activityDisplay.
				for (final DisplayFactory factory : (Set<DisplayFactory>) factories) {
					try {
						res.add(factory.create(this));
					} catch (final FactoryException e) {
						// factories that fail are skipped
					}
				}
			}
		}
		res.add(activityDisplay);
		return res;
	}
	
	@Override
	protected final void prepare() { }

	@Override
	public void onBackPressed() {
		// Moving the task back first means the user lands on whatever was behind this task, not on
		// an activity beneath this one in the same task.
		moveTaskToBack(true);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set; calling it first keeps that
		// order whatever super.onCreate does.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		View content = new View(this);
		content.setBackgroundColor(0xff000000);
		setContentView(content); // plain black content view
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		final ActivityListener primaryListener = getPrimaryListener();
		if (primaryListener != null) {
			// The handler is bound to the main looper, so the stop task runs on the UI thread
			// about 3000 ms after onStop, even though the activity is no longer visible.
			new Handler(Looper.getMainLooper()).postDelayed(new ActivityStopTask(this, primaryListener), 3000);
		}
	}
}

package com.ixtenix.bubbleshooterbattle;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;

import com.ixtenix.bubbleshooterbattle.splash.SplashScreenProgressBar;
import com.ixtenix.unity.UnityHelper;
import com.ixtenix.unity.splash.SplashView;

/**
 * The game activity: the engine's view with the game's overlay (ads, soft views, splash) on top,
 * and the owner of every manager the engine calls.
 */
public class BubbleBattleNativeActivity extends UnityHelper {

	private SplashView splashView;
	private SplashScreenProgressBar splashProgressBar;

	@Override
	protected void onCreateManagers(Bundle savedInstanceState) {
		addContentView(getLayoutInflater().inflate(R.layout.game_overlay, null),
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		splashView = (SplashView) findViewById(R.id.splashView);
		splashProgressBar = (SplashScreenProgressBar) findViewById(R.id.splashProgressBar);
	}

	public SplashView getSplashView() {
		return splashView;
	}

	public SplashScreenProgressBar getSplashProgressBar() {
		return splashProgressBar;
	}
}

/*
 * Stand-in for the Bee7 game wall's animation factory: plain alpha fades. The fade-in sets the
 * view's own alpha back to 1, so a view that was hidden with setAlpha(0) shows as it fades in.
 */
package com.cybeto.gamewall.assets;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimFactory {

	private AnimFactory() {
	}

	public static Animation createFadeInAnimation(View view, boolean fillAfter) {
		view.setAlpha(1f);
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setFillAfter(fillAfter);
		return animation;
	}

	public static Animation createFadeOutAnimation(View view) {
		Animation animation = new AlphaAnimation(1f, 0f);
		animation.setFillAfter(true);
		return animation;
	}
}

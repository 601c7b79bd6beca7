/*
 * Stand-in for the Bee7 game wall's main class: only its choice of icon size, which picks the
 * large icons for dense screens.
 */
package com.cybeto.gamewall;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

public class GameWallImpl {

	private GameWallImpl() {
	}

	public static AppOffer.IconUrlSize getIconUrlSize(Resources resources) {
		if (resources.getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
			return AppOffer.IconUrlSize.LARGE;
		}
		return AppOffer.IconUrlSize.SMALL;
	}
}

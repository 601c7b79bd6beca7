/* Stand-in for the Bee7 game wall's bitmap loader: only its screen densities that images are made for. */
package com.cybeto.gamewall.assets;

import android.util.DisplayMetrics;

public class UnscaledBitmapLoader {

	/** The density an image was made for, so that it can be scaled to the screen's. */
	public enum ScreenDPI {
		DENSITY_XXXHDPI(DisplayMetrics.DENSITY_XXXHIGH);

		final int density;

		ScreenDPI(int density) {
			this.density = density;
		}
	}

	private UnscaledBitmapLoader() {
	}
}

/*
 * Stand-in for the Bee7 game wall's image task: reads a bitmap from a URL (scaled from the density
 * it was made for to the screen's), and is handed the bitmap, or null when it could not be loaded.
 */
package com.cybeto.gamewall.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public abstract class AssetsManagerSetBitmapTask {

	private final URL url;
	private final Context context;
	private UnscaledBitmapLoader.ScreenDPI sourceDPI;

	public AssetsManagerSetBitmapTask(URL url, Context context) {
		this.url = url;
		this.context = context;
	}

	/** Called on the main thread with the loaded bitmap, or null. */
	public abstract void bitmapLoadedPost(Bitmap bitmap);

	public void setSourceImageDPI(UnscaledBitmapLoader.ScreenDPI dpi) {
		sourceDPI = dpi;
	}

	/** Called off the main thread. */
	Bitmap load() {
		if (url == null) {
			return null;
		}
		try {
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				if (sourceDPI != null) {
					options.inDensity = sourceDPI.density;
					options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
				}
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}

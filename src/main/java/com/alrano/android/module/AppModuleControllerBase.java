/*
 * An abstract base for module controllers that holds the ad and a cache-request flag. Subclasses
 * implement loading, listener setup and destruction, while pause and resume default to doing
 * nothing. Static helpers build margin layout params, XOR a string character by character and
 * report a click through AppRequest.
 */
package com.alrano.android.module;

import android.content.Context;
import android.view.ViewGroup;

import com.alrano.android.listener.AppListener;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.request.AppRequest;
import com.alrano.android.track.AppTracker;

import java.util.ArrayList;

public abstract class AppModuleControllerBase {
	protected AppAd ad;
	protected boolean cacheRequest = false;
	
	public abstract void loadingModule(Context context, final String placement_, final AppAd ad_);
	public abstract void setListener(AppModuleListener appModuleListener);	
	public abstract void destroyModule();
	
	public void pause() {}
	
	public void resume()  {}
	
	public ViewGroup.LayoutParams createLayoutParams(int width, int height, int leftMargin, int topMargin) {
		final ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(width, height);
		// Only the left and top margins are set; right and bottom stay at 0.
		marginLayoutParams.setMargins(leftMargin, topMargin, 0, 0);
		return marginLayoutParams;
	}
	
	public void setModuleToCacheRequest(boolean cacheRequest_) {
		cacheRequest = cacheRequest_;
	}
	
	/**
	 * Walks from the last character backwards, XORing alternately with 0x4d and 'w'. For length 3,
	 * index 2 uses 0x4d, index 1 uses 'w' and index 0 uses 0x4d; for length 4 the order is 3:0x4d,
	 * 2:'w', 1:0x4d, 0:'w'. Empty input gives an empty string.
	 */
	public static String xorDecrypt(final String data) {
		final int len = data.length();
		final char[] arr = new char[len];
		
		// The index drops twice per pass (once inside charAt and once in the loop), so each pass
		// fills two characters.
		for (int i = len - 1; i >= 0; --i) {
			arr[i] = (char) (data.charAt(i--) ^ 0x4d);
			// Stops after the first character of an odd-length string, where no partner remains.
			if (i < 0) {
				break;
			}
			arr[i] = (char) (data.charAt(i) ^ 'w');
		}
		return new String(arr);
	}
	
	/**
	 * Tracks a click on the given url; urls returned by the server sync
	 * are stored through AppTracker.
	 */
	public static void trackClick(final Context context, final String url_, final boolean forStats) {
		
		AppRequest.requestBatchAction(context, url_, null, AppTracker.getApiKey(), forStats, new AppListener() {
			@Override
			public void onServerSync(ArrayList<String> deadUrls) {
				// Null or empty lists are ignored; otherwise the returned urls go to
				// AppTracker.storeActions with 0.
				if(deadUrls != null && deadUrls.size() > 0){
					AppTracker.storeActions(deadUrls, 0);
				}
			}
		});
	}
}

/*
 * Stand-in for the alrano SDK's ad: what the ad server would have sent, the ad's HTML or video
 * address, the orientation to show it in (0 any, 1 landscape, 2 portrait) and the time after which
 * a video may be skipped.
 */
package com.alrano.android.module;

public class AppAd {

	final String html;
	final String videoUrl;
	private final int orientation;
	private final int allowSkip;

	public AppAd(String html, String videoUrl, int orientation, int allowSkip) {
		this.html = html;
		this.videoUrl = videoUrl;
		this.orientation = orientation;
		this.allowSkip = allowSkip;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getAllowSkip() {
		return allowSkip;
	}
}

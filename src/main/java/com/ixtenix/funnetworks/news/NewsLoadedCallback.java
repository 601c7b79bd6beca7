package com.ixtenix.funnetworks.news;

/**
 * Told when a news preload starts and when the news is ready to show.
 */
public interface NewsLoadedCallback {
	public void loadingStarted();

	public void onNewsLoaded();
}

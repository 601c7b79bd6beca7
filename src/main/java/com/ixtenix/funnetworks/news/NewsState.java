package com.ixtenix.funnetworks.news;

/**
 * Whether the news was already shown in this session.
 */
public class NewsState {
	public boolean alreadyShown;

	public NewsState(boolean alreadyShown) {
		this.alreadyShown = alreadyShown;
	}

	public void setAlreadyShown(boolean alreadyShown) {
		this.alreadyShown = alreadyShown;
	}
}

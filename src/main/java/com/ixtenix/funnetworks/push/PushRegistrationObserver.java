package com.ixtenix.funnetworks.push;

/**
 * Told the outcome of a push registration with the game's server.
 */
public interface PushRegistrationObserver {
	public void onRegistered(String registrationId);

	public void onUnregistered();

	public void onError(String errorId);
}

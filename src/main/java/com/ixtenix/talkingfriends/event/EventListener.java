package com.ixtenix.talkingfriends.event;

/**
 * Receives the events fired on the {@link EventBus} for the ids it was registered for.
 */
public interface EventListener {
	public void onEvent(int eventId, Object data);
}

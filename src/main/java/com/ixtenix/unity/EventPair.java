package com.ixtenix.unity;

/**
 * An event id with its data, queued until the listener that handles it is set up. Two pairs with
 * the same id and equal data are equal, so a queue in a set holds each event once.
 */
public class EventPair {
	public final int eventId;
	public final Object data;

	public EventPair(int eventId, Object data) {
		this.eventId = eventId;
		this.data = data;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EventPair)) {
			return false;
		}
		EventPair other = (EventPair) o;
		return eventId == other.eventId && (data == null ? other.data == null : data.equals(other.data));
	}

	@Override
	public int hashCode() {
		return eventId * 31 + (data == null ? 0 : data.hashCode());
	}
}

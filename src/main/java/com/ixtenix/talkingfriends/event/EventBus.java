package com.ixtenix.talkingfriends.event;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The process-wide event bus. Events are delivered synchronously on the firing thread, only to the
 * listeners registered for that id, in registration order and once per listener.
 */
public class EventBus {

	private static final EventBus instance = new EventBus();

	private final ConcurrentHashMap<Integer, CopyOnWriteArraySet<EventListener>> listeners = new ConcurrentHashMap<Integer, CopyOnWriteArraySet<EventListener>>();

	public static EventBus getInstance() {
		return instance;
	}

	public void addListener(int eventId, EventListener listener) {
		CopyOnWriteArraySet<EventListener> set = listeners.get(eventId);
		if (set == null) {
			listeners.putIfAbsent(eventId, new CopyOnWriteArraySet<EventListener>());
			set = listeners.get(eventId);
		}
		set.add(listener);
	}

	/**
	 * Listeners hold the activity that created them, so the bus is emptied when that activity is
	 * destroyed and a new one registers its own.
	 */
	public void removeAllListeners() {
		listeners.clear();
	}

	public void fireEvent(int eventId) {
		fireEvent(eventId, null);
	}

	public void fireEvent(int eventId, Object data) {
		CopyOnWriteArraySet<EventListener> set = listeners.get(eventId);
		if (set != null) {
			for (EventListener listener : set) {
				listener.onEvent(eventId, data);
			}
		}
	}
}

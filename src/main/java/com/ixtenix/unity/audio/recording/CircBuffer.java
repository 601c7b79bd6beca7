package com.ixtenix.unity.audio.recording;

import java.lang.reflect.Array;

/**
 * A fixed-size ring of items, taken out oldest first. When it is full, a new item replaces the
 * oldest one. Safe to fill and drain from different threads.
 */
public class CircBuffer<T> {

	private final T[] items;
	private int first;
	private int count;

	@SuppressWarnings("unchecked")
	public CircBuffer(Class<T> type, int capacity) {
		items = (T[]) Array.newInstance(type, capacity);
	}

	public synchronized void push(T item) {
		items[(first + count) % items.length] = item;
		if (count < items.length) {
			count++;
		} else {
			first = (first + 1) % items.length;
		}
	}

	/** The oldest item, or null when the ring is empty. */
	public synchronized T pop() {
		if (count == 0) {
			return null;
		}
		T item = items[first];
		items[first] = null;
		first = (first + 1) % items.length;
		count--;
		return item;
	}

	public synchronized void clear() {
		while (pop() != null) {
		}
	}
}

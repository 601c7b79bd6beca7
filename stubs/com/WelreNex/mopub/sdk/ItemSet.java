/*
 * Stand-in for the mopub-based SDK's item set: an insertion-ordered set that skips null items, so
 * that a missing listener or display can be added without a check.
 */
package com.WelreNex.mopub.sdk;

import java.util.LinkedHashSet;

public class ItemSet<E> extends LinkedHashSet<E> {

	public ItemSet() {
	}

	@Override
	public boolean add(E item) {
		return item != null && super.add(item);
	}
}

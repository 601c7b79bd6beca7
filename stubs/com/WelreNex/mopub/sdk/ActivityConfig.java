/*
 * Stand-in for the mopub-based SDK's activity configuration: the listeners and display factories the
 * ad activities read. It starts empty (no primary listener); the SDK's entry point holds it, and
 * whoever uses the SDK registers into the sets.
 */
package com.WelreNex.mopub.sdk;

import java.util.Set;

public class ActivityConfig {

	public ActivityListener primaryListener;

	private final Set<ActivityListener> viewingListeners = new ItemSet<ActivityListener>();
	private final Set<DisplayFactory> viewingFactories = new ItemSet<DisplayFactory>();
	private final Set<ActivityListener> overlayListeners = new ItemSet<ActivityListener>();
	private final Set<DisplayFactory> overlayFactories = new ItemSet<DisplayFactory>();

	public ActivityConfig() {
	}

	public Set<ActivityListener> getViewingListeners() {
		return viewingListeners;
	}

	public Set<DisplayFactory> getViewingFactories() {
		return viewingFactories;
	}

	public Set<ActivityListener> getOverlayListeners() {
		return overlayListeners;
	}

	public Set<DisplayFactory> getOverlayFactories() {
		return overlayFactories;
	}
}

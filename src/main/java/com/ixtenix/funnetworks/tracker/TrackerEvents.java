package com.ixtenix.funnetworks.tracker;

/**
 * Events of the event tracker, each as { event id, group id }.
 */
public class TrackerEvents {
	public static final String[] SESSION = { "session-end", "session" };
	public static final String[] TOGGLE_EVENT = { "iap-verified", "purchase" };
	public static final String[] DETAILS_EVENT = { "details", "source" };
}

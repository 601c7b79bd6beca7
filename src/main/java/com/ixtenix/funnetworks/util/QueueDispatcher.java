package com.ixtenix.funnetworks.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted work, such as network requests, one after another on a single background thread.
 */
public class QueueDispatcher {

	private static final QueueDispatcher instance = new QueueDispatcher();

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static QueueDispatcher getInstance() {
		return instance;
	}

	public void post(Runnable runnable) {
		executor.execute(runnable);
	}
}

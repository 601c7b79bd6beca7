package com.ixtenix.talkingfriends;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.listeners.SessionListener;

/**
 * Shares one NativeX session between the W3i clips, offers and interstitials: the session is open
 * while at least one of them has enabled the manager and the app is resumed. Their W3i work runs
 * in order on the manager's own thread.
 */
public class W3iSessionManager {

	private static final String TAG = W3iSessionManager.class.getSimpleName();

	/** Thrown when there is no current NativeX session (yet). */
	public static class NoSessionException extends Exception {
	}

	private final AdManager.AdManagerCallback callback;
	private final Handler handler;

	private int enableCount;
	private boolean resumed;
	private boolean sessionOpen;
	/** Raised with each create and release, so an answer for an older session is ignored. */
	private int generation;
	private String sessionId;

	public W3iSessionManager(AdManager.AdManagerCallback callback) {
		this.callback = callback;
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public synchronized void enable() {
		enableCount++;
		update();
	}

	public synchronized void disable() {
		if (enableCount > 0) {
			enableCount--;
		}
		update();
	}

	public synchronized void onPause() {
		resumed = false;
		update();
	}

	public synchronized void onResume() {
		resumed = true;
		update();
	}

	/** Runs the runnable later on the manager's thread, never on the calling one. */
	public void post(final Runnable runnable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (RuntimeException e) {
					Log.w(TAG, "W3i task failed", e);
				}
			}
		});
	}

	public synchronized long getSessionId() throws NoSessionException {
		if (sessionId == null) {
			throw new NoSessionException();
		}
		try {
			return Long.parseLong(sessionId);
		} catch (NumberFormatException e) {
			throw new NoSessionException();
		}
	}

	/** Opens or releases the session to match the enable count and the resumed state. */
	private void update() {
		final String appId = AdParams.W3i.appID;
		boolean wanted = enableCount > 0 && resumed && appId != null;
		if (wanted && !sessionOpen) {
			sessionOpen = true;
			final int requested = ++generation;
			MonetizationManager.createSession(callback.getActivity(), appId, new SessionListener() {
				@Override
				public void onSessionCreated(boolean success, String id) {
					synchronized (W3iSessionManager.this) {
						if (requested == generation) {
							sessionId = success ? id : null;
						}
					}
				}
			});
		} else if (!wanted && sessionOpen) {
			sessionOpen = false;
			generation++;
			sessionId = null;
			MonetizationManager.release();
		}
	}
}

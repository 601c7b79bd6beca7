/*
 * Stand-in for the Facebook SDK's login session. It keeps a state and reports every change to the
 * status callbacks registered by UiLifecycleHelper, later on the main looper. Opening it (by a
 * LoginButton click) succeeds only when the run names an account file (standin.StandInAccount);
 * otherwise the login is cancelled, as by a user who declines.
 */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import standin.StandInAccount;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	// UiLifecycleHelper callbacks; as with the SDK's helper, they follow the active session.
	private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	static void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	static void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public void closeAndClearTokenInformation() {
		setState(SessionState.CLOSED, null);
	}

	/** Stand-in for the SDK's openForRead, used by LoginButton: the login outcome is decided here. */
	public void open() {
		if (StandInAccount.load() != null) {
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED,
					new FacebookOperationCanceledException("User canceled log in."));
		}
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (Session.this != activeSession) {
					return;
				}
				for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}
}

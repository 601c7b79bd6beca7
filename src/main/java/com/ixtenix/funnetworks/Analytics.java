package com.ixtenix.funnetworks;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wraps Flurry behind one switch: when FunNetworks reports analytics disabled, every method does
 * nothing. Session start and end calls keep a shared open-session count and a last-change time
 * under a lock. A background thread started per activity watches those two values, and event calls
 * turn key-value lists into maps before handing them to Flurry.
 */
public class Analytics {

	private static final String analyticsClassName = Analytics.class.getName();

	/**
	 * Raised by startSession and lowered by endSession, so the calls must come in pairs for it to
	 * return to zero.
	 */
	private static int activeSessionCount;
	/**
	 * Set by both start and end; the notifier thread sets it back to 0 once enough idle time has
	 * passed.
	 */
	private static long lastSessionEndMillis;

	private static Lock sessionLock = new ReentrantLock();

	private static Activity notifierActivity;

	static {
		if (FunNetworks.isAnalyticsEnabled()) {
			// 3 * 60 * 1000 is 180000 ms, the same three minutes the notifier thread measures
			// against.
			FlurryAgent.setContinueSessionMillis(3 * 60 * 1000);
		}
	}

	// --- log sessions start end

	public static void startSession(Activity activity, String apiKey, boolean enableLogging) {

		if (FunNetworks.isAnalyticsEnabled()) {
			FlurryAgent.setLogEnabled(enableLogging);
			FlurryAgent.onStartSession(activity, apiKey);

			sessionLock.lock();
			try {
				// Start also stamps the time, so the notifier never sees a stale end time while a
				// session is open.
				lastSessionEndMillis = System.currentTimeMillis();
				++activeSessionCount;
			} finally {
				sessionLock.unlock();
			}
		}
	}

	public static void endSession(Activity activity) {

		if (FunNetworks.isAnalyticsEnabled()) {
			FlurryAgent.onEndSession(activity);
			sessionLock.lock();
			try {
				lastSessionEndMillis = System.currentTimeMillis();
				--activeSessionCount;
			} finally {
				sessionLock.unlock();
			}
		}
	}

	// --- log events

	public static void startTimedEvent(String eventID, Object... params) {
		if (FunNetworks.isAnalyticsEnabled()) {
			logEvent(eventID, true, params);
		}
	}

	public static void logEvent(String eventID, Object... params) {
		if (FunNetworks.isAnalyticsEnabled()) {
			logEvent(eventID, false, params);
		}
	}

	public static void logEvent(String eventID, boolean timed, Object... params) {

		if (FunNetworks.isAnalyticsEnabled()) {

			Map<String, String> logParams = null;
			if (params != null && params.length != 0) {

				// Params are read as key, value pairs, so an odd count throws; ("level", 3,
				// "mode", null) gives {level=3}, since pairs with a null key or value are skipped.
				if (params.length % 2 != 0) {
					throw new RuntimeException("Invalid flurry params.");
				}

				logParams = new HashMap<String, String>();
				for (int n = 0; n < params.length; n += 2) {
					if (params[n] != null && params[n + 1] != null) {
						logParams.put(params[n].toString(), params[n + 1].toString());
					}
				}
			}

			// With no params the map stays null, which the map overload turns into Flurry's plain
			// event call.
			logEvent(eventID, timed, logParams);
		}
	}

	public static void logEvent(String eventID, Map<String, String> params) {
		if (FunNetworks.isAnalyticsEnabled()) {
			logEvent(eventID, false, params);
		}
	}

	public static void logEvent(String eventID, boolean timed, Map<String, String> params) {

		if (FunNetworks.isAnalyticsEnabled()) {

			String paramsString = params == null ? "" : params.toString();
			String.format("eventID = %s, params = %s", eventID, paramsString);

			// Timed events always use the three-argument call, even when params is null.
			if (timed) {
				FlurryAgent.logEvent(eventID, params, timed);
			} else if (params == null) {
				FlurryAgent.logEvent(eventID);
			} else {
				FlurryAgent.logEvent(eventID, params);
			}
		}
	}


    public static void endTimedEvent(String eventID) {

	    if (FunNetworks.isAnalyticsEnabled()) {
		    FlurryAgent.endTimedEvent(eventID);
	    }
    }


    public static void createSessionNotifier(final Activity activity) {
        if (FunNetworks.isAnalyticsEnabled()) {
            // Registering a new activity makes any earlier notifier thread stop at its next check,
            // since its activity no longer matches.
            notifierActivity = activity;

            Thread thread = new Thread(Analytics.class.getSimpleName()) {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(1 * 1000);
                        } catch (InterruptedException e) {
                            // Interrupting the thread ends the loop; otherwise it wakes about once
                            // a second.
                            break;
                        }
                        if(activity != notifierActivity) {
                            break;
                        }
                        sessionLock.lock();
                        try {
                            // With no open session and a recorded end time, the end time is
                            // cleared once 178000 ms (180 s less 2 s) have passed, so this fires
                            // just before the three-minute window set above.
                            if (activeSessionCount == 0 && lastSessionEndMillis != 0) {
                                if (System
                                   .currentTimeMillis() - lastSessionEndMillis >= 180 * 1000 - 2 * 1000) {
                                   lastSessionEndMillis = 0;
                                }
                            }

                        } finally {
                            sessionLock.unlock();
                        }
                    }
                }
            };
    		thread.start();
        }
	}
}

package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.net.URLEncoder;

/**
 * Reports the news' life (sessions, preloads, impressions, closes, grid failures) to the reporting
 * URL that the grid gives: one GET an event, tagged with the news id, the user id and the time,
 * sent in order on the log thread.
 */
public class ReportingAPI {

	public final long appStartTime = System.currentTimeMillis();
	public final SessionCounter sessionCounter;
	public final Settings settings = new Settings();

	private final Activity activity;
	private final Handler logHandler;

	public ReportingAPI(Activity activity) {
		this.activity = activity;
		HandlerThread logThread = new HandlerThread("ReportingAPI");
		logThread.start();
		logHandler = new Handler(logThread.getLooper());
		sessionCounter = new SessionCounter(activity.getSharedPreferences("reportingSessions", Context.MODE_PRIVATE));
	}

	/** Logs an event with its parameters given as key, value pairs. */
	public void logEvent(String event, String... params) {
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		settings.newsReportingId = prefs.getString("newsId", "");
		if (event.equals("new-session")) {
			sessionCounter.count(settings.newsReportingId);
		}
		String reportingUrl = getReportingUrl();
		if (reportingUrl.equals("")) {
			return;
		}
		StringBuilder url = new StringBuilder(reportingUrl).append(reportingUrl.contains("?") ? "&" : "?")
				.append("event=").append(URLEncoder.encode(event))
				.append("&newsId=").append(URLEncoder.encode(settings.newsReportingId))
				.append("&uid=").append(URLEncoder.encode(Util.getUniqueUserID(activity)))
				.append("&ts=").append(System.currentTimeMillis());
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append('&').append(URLEncoder.encode(params[i])).append('=').append(URLEncoder.encode(params[i + 1]));
		}
		final String request = url.toString();
		runOnLogHandler(new Runnable() {
			@Override
			public void run() {
				try {
					RESTClient.requestText(request, null);
				} catch (Exception e) {
					// a lost report is not retried
				}
			}
		});
	}

	public void gridDownloadFailed(boolean wifi, StringBuilder serverLog) {
		logEvent("grid-download-failed", "wifi", String.valueOf(wifi), "log", serverLog.toString());
	}

	/** Marks the session's news as seen to its end. */
	public void markSessionCompleted() {
		logEvent("session-completed");
	}

	public void runOnLogHandler(Runnable runnable) {
		logHandler.post(runnable);
	}

	/** The reporting URL from the grid, or "" when there is none. */
	public String getReportingUrl() {
		return activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("reportingUrl", "");
	}

	public static class Settings {
		/** The id of the news that the reports are about. */
		public String newsReportingId = "";
	}

	/** Counts the sessions in which each news was on offer. */
	public static class SessionCounter {
		private final SharedPreferences prefs;

		SessionCounter(SharedPreferences prefs) {
			this.prefs = prefs;
		}

		public int getSessionCount(String newsId) {
			return prefs.getInt(newsId, 0);
		}

		void count(String newsId) {
			prefs.edit().putInt(newsId, getSessionCount(newsId) + 1).commit();
		}
	}
}

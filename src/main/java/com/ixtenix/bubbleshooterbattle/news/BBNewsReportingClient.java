/*
 * Hands the news manager a reporting object built once from the given activity, and keeps the
 * shown time the manager passes in as a field that subclasses in this package can read.
 */
package com.ixtenix.bubbleshooterbattle.news;

import android.app.Activity;

import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.news.SoftNewsManager;

public class BBNewsReportingClient implements SoftNewsManager.NewsReportingClient {
	private ReportingAPI report;
	protected long newsShownTime;

	public BBNewsReportingClient(Activity activity) {
		report = new ReportingAPI(activity);
	}

	@Override
	public ReportingAPI getReport() {
		return report;
	}

	@Override
	public void setNewsShownTime(long newsShownTime) {
		this.newsShownTime = newsShownTime;
	}
}

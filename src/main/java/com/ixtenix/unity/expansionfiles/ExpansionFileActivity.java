/*
 * Acts as a launcher screen: it checks whether the expansion files are present and either forwards
 * straight to the main activity or shows a download screen. ExpansionFilesDownloader does the
 * check and the download; this activity starts the download once from onResume, relays lifecycle
 * calls to it, and keeps one analytics session open while the download screen is in use.
 */
package com.ixtenix.unity.expansionfiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.unity.R;

public abstract class ExpansionFileActivity extends Activity{

	public abstract Class<?> getDowloaderServiceClass();
	public abstract Class<?> getMainActivity();
	public abstract String getFlurryApiKey();
	
	private ExpansionFilesDownloader downloader;
	private ExpansionFileDownloadViewController expansionFileDownloadViewController;
	private boolean expansionFilesDelivered;
	/**
	 * This is set only from the return of tryDownloadingExpansionFiles; while it is false, each
	 * onResume tries again.
	 */
	private boolean downlaodStarted;
	private boolean analyticsRunning;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloader = new ExpansionFilesDownloader(this);
		expansionFilesDelivered = downloader.expansionFilesDelivered();
		new StringBuilder("expansionFilesDelivered: ").append(expansionFilesDelivered);
		// In this case no layout or view controller is created, so
		// getExpansionFileDownloadViewController returns null.
		if(expansionFilesDelivered){
			openApp();
		}else{
			startAnalytics();
			Analytics.logEvent("ExpansionFileDownload1", "dlStatus", "");// start of download
			showDlScreen();
		}
	}
	
	@Override
	protected void onResume() {
		if(!expansionFilesDelivered){
			// This restarts the session ended in onStop when the user returns; the guard in
			// startAnalytics stops the call made in onCreate from opening a second session.
			startAnalytics();
			if(!downlaodStarted){
				downlaodStarted = downloader.tryDownloadingExpansionFiles();
				new StringBuilder("downlaodStarted: ").append(downlaodStarted);
			}
		}
		downloader.onResume();
		super.onResume();
	}
	
	private void showDlScreen(){
		setContentView(R.layout.apk_downloader);
		expansionFileDownloadViewController = new ExpansionFileDownloadViewController(ExpansionFileActivity.this);	
	}
	
	/**
	 * This intent's extras and data URI are forwarded to the main activity, and the activity then
	 * finishes so that back does not return here.
	 */
	public void openApp(){
		Intent intent = new Intent(this, getMainActivity());
		if(getIntent().getExtras() != null){
			intent.putExtras(getIntent().getExtras());	
		}
		if(getIntent().getData() != null){
			intent.setData(getIntent().getData());
		}
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		downloader.onStop();
		stopAnalytics();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		downloader = null;
		super.onDestroy();
	}
		
	private void startAnalytics() {
		if (!analyticsRunning) {
			Analytics.startSession(this, getFlurryApiKey(), false);
			analyticsRunning = true;
		}
	}
	
	private void stopAnalytics() {
		if (analyticsRunning) {
			Analytics.endSession(this);
			analyticsRunning = false;
		}
	}

	public ExpansionFileDownloadViewController getExpansionFileDownloadViewController() {
		return expansionFileDownloadViewController;
	}
}

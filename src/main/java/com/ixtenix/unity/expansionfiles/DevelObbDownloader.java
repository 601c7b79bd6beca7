/*
 * Downloads one expansion file over HTTP from a development server on its own thread and saves it
 * where the expansion downloader helpers expect it. The constructor derives the save path and a
 * URL that embeds a build number read from resources. run holds a partial wake lock while it
 * streams the body to disk in 4 KB chunks. It reports the start, the URL fetch, failure or
 * completion to ExpansionFilesDownloader through onDownloadStateChanged, and each report is posted
 * to the activity's UI thread.
 */
package com.ixtenix.unity.expansionfiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.google.android.vending.expansion.downloader.Helpers;
import com.ixtenix.unity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DevelObbDownloader extends Thread{
	
	private final static String OBB_FILE_EXTENSION = ".obb";
	private static final String DEVEL_URL_PREFIX = "http://devel-server.example/unity/";
	/**
	 * This is static, so each new instance overwrites it with the resource value.
	 */
	private static String BUILD_NUMBER;
	
	private Activity activity;
	private ExpansionFilesDownloader expansionFileDownloader;
	
	private String fullFileSaveName;
	private String dlUrl;
	

	public DevelObbDownloader(Activity activity, ExpansionFilesDownloader expansionFileDownloader, XAPKFile xAPKFile) {
		this.activity = activity;
		BUILD_NUMBER = activity.getResources().getString(R.string.obb_devel_build_no);
		this.expansionFileDownloader =  expansionFileDownloader;
		String fileName = Helpers.getExpansionAPKFileName(activity, xAPKFile.mIsMain, xAPKFile.mFileVersion);
		fullFileSaveName = Helpers.generateSaveFileName(activity, fileName);
		// The file name must contain ".obb" or subSequence throws; e.g. the name "abc.obb" with
		// build number "7" gives the prefix followed by "abc.b7.obb".
		dlUrl = DEVEL_URL_PREFIX + fileName.subSequence(0, fileName.lastIndexOf(OBB_FILE_EXTENSION)) + ".b" + BUILD_NUMBER + ".obb";
		new StringBuilder("DevelObbDownloader dlUrl: ").append(dlUrl);
	}

	@SuppressLint("Wakelock")
	@Override
	public void run() {
		// This is posted before the wake lock is taken, so the listener hears of the start even if
		// later steps fail.
		publishStartDownload();
		
		PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// Once acquired, the lock is released in the finally block on every path.
		wakeLock.acquire();

		int fileLength = -1;
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			publishFetchingUrl();
			URL url = new URL(dlUrl);
			File file = new File(fullFileSaveName);
			File parentDir = file.getParentFile();
			// Missing directories are created so that the FileOutputStream below can create the
			// file.
			if (parentDir != null) {
				parentDir.mkdirs();
			}
			new StringBuilder("download url:").append(url);
			new StringBuilder("downloaded file name:").append(fullFileSaveName);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// expect HTTP 200 OK
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// This is caught below and reported through publishFail before the output file is
				// ever opened, so any non-200 answer ends in the failure state.
				throw new IllegalStateException("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			fileLength = connection.getContentLength();
			new StringBuilder("fileLength").append(fileLength);

			// download the file
			input = connection.getInputStream();

			
			output = new FileOutputStream(file);

			byte data[] = new byte[4096];
			long total = 0;
			int count;
			// This counts chunks since the last progress report and only advances when the server
			// gave a positive length.
			int progressStep = 0;
			
			publishProgress(0);

			while ((count = input.read(data)) != -1) {
				// Returning here still runs the finally block, which closes the streams and
				// releases the wake lock, but it skips publishCompleted.
				if (isCancelled()) {
					return;
				}
				total += count;
				// publishing the progress....
				if (fileLength > 0) {
					// For example, the first report comes at the 102nd chunk; the counter then
					// restarts at 1 and later reports come every 100 chunks, roughly every 400 KB
					// with full 4096-byte reads.
					if (progressStep > 100) {
						publishProgress((int) (total * 100 / fileLength));
						progressStep = 0;						
					}
					progressStep++;
				}
				output.write(data, 0, count);
			}
			publishProgress((int) (total * 100 / fileLength));
		} catch (Exception e) {
			// Any failure, including a non-200 response or an I/O error, posts the failure state
			// and returns, so publishCompleted is reached only after the whole body has been
			// written.
			e.printStackTrace();
			publishFail();
			return;
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
				
			}

			if (connection != null)
				connection.disconnect();
			wakeLock.release();
		}
		
		// This runs after the finally block, so the streams are closed and the connection dropped
		// before the listener is told.
		publishCompleted();
	}
	
	private void publishStartDownload(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				expansionFileDownloader.onDownloadStateChanged(0);				
			}
		});		
	}
	
	private void publishFetchingUrl(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				expansionFileDownloader.onDownloadStateChanged(2);				
			}
		});		
	}
	
	private void publishFail(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				expansionFileDownloader.onDownloadStateChanged(19);				
			}
		});		
	}
	
	private void publishProgress(int progress){
		new StringBuilder("Progress: ").append(progress);		
	}
	
	private void publishCompleted(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				expansionFileDownloader.onDownloadStateChanged(5);				
			}
		});		
	}

	private boolean isCancelled() {
		return false;
	}

}

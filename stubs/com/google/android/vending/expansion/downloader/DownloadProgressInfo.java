/*
 * Stand-in for the APK expansion downloader library's progress report; its fields keep the
 * library's obfuscated names: a is the overall total, b the overall progress.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long a;
	public long b;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
		a = overallTotal;
		b = overallProgress;
	}
}

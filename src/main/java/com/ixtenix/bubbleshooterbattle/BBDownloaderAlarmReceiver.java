/*
 * On each alarm broadcast, asks the expansion downloader to start the download service only if a
 * download is still required, handing it a pending intent that opens the expansion-file screen.
 */
package com.ixtenix.bubbleshooterbattle;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Restarts the expansion-file download when the download service's alarm goes off.
 */
public class BBDownloaderAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
					PendingIntent.getActivity(context, 0, new Intent(context, BBExpansionFileActivity.class), 0),
					BBDownloaderService.class);
		} catch (NameNotFoundException e) {
			// When the package's own info cannot be found, the check fails; the trace is printed
			// and this alarm is otherwise ignored.
			e.printStackTrace();
		}
	}
}

/* Stand-in for the APK expansion downloader library's service interface. */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	void onClientUpdated(Messenger clientMessenger);

	void setDownloadFlags(int flags);

	void requestContinueDownload();
}

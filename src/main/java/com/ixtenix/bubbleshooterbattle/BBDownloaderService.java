package com.ixtenix.bubbleshooterbattle;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The service that downloads the game's expansion file.
 */
public class BBDownloaderService extends DownloaderService {
}

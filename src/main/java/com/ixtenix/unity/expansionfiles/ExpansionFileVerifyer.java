/*
 * Checks downloaded expansion files by recomputing the CRC32 of every zip entry on an AsyncTask
 * and comparing it with the value stored in the zip directory. Progress, with a smoothed read rate
 * and a time estimate, goes to ExpansionFilesDownloader on the UI thread. The result either opens
 * the main app through ExpansionFileActivity or shows a failure message. An EventBus event sets a
 * flag that stops the check early, and a check stopped this way counts as a pass.
 */
package com.ixtenix.unity.expansionfiles;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressWarnings("deprecation")
public class ExpansionFileVerifyer implements EventListener {

	private ExpansionFileActivity context;
	private ExpansionFilesDownloader expansionFileDownlaoder;
	/**
	 * This is the weight of the newest rate sample in the moving average, e.g. a previous 20
	 * bytes/ms and a new sample of 10 give 10*0.005 + 20*0.995 = 19.95.
	 */
	private static final float SMOOTHING_FACTOR = 0.005f;
	/**
	 * Set by onEvent and checked after each chunk in the background loop.
	 */
	private boolean mCancelValidation;

	public ExpansionFileVerifyer(ExpansionFileActivity context,	ExpansionFilesDownloader expansionFileDownlaoder) {
		this.context = context;
		this.expansionFileDownlaoder = expansionFileDownlaoder;
		EventBus bus = EventBus.getInstance();
		// event -6 cancels the validation
		bus.addListener(-6, this);
	}

	/**
	 * Go through each of the Expansion APK files and open each as a zip file.
	 * Calculate the CRC for each file; the app is opened if all of them match,
	 * otherwise a verification failure is shown.
	 */
	void validateXAPKZipFiles(final XAPKFile[] xAPKS) {
		// doInBackground runs on a worker thread, while onProgressUpdate and onPostExecute run on
		// the UI thread, where the downloader and the activity's views are touched.
		AsyncTask<Object, DownloadProgressInfo, Boolean> task = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				for (XAPKFile xf : xAPKS) {
					String fileName = Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
					// A file that Helpers.doesFileExist rejects for the expected size fails the
					// whole check at once, without being opened.
					if (!Helpers.doesFileExist(context, fileName, xf.mFileSize, false))
						return false;
					fileName = Helpers.generateSaveFileName(context, fileName);

					final int BUFFER_SIZE = 256 * 1024; // 256K
					byte[] buf = new byte[BUFFER_SIZE];
					try {
						ZipResourceFile zrf = new ZipResourceFile(fileName);
						Collection<ZipEntryRO> list = zrf.mHashMap.values();
						ZipEntryRO[] array = list.toArray(new ZipEntryRO[list.size()]);
						long totalBytesRemaining = 0;

						// Progress totals start from the sum of the compressed lengths of all
						// entries.
						for (ZipEntryRO ze : array) {
							totalBytesRemaining = totalBytesRemaining + ze.mCompressedLength;
						}
						long totalSize = totalBytesRemaining;
						float smoothedBytesPerMS = 0.0f;
						for (ZipEntryRO ze : array) {
							// Entries whose stored CRC is -1 are skipped and not read.
							if (-1L != ze.mCRC32) {
								long startTimer = SystemClock.uptimeMillis();
								long entryBytesRemaining = ze.mUncompressedLength;
								CRC32 crc = new CRC32();
								DataInputStream dis = null;
								try {
									String entryFileName = ze.mFileName;
									InputStream is = null;
									ZipEntryRO entry = null;
									if (null != (entry = zrf.mHashMap.get(entryFileName))) {
										if (entry.mMethod == 0) {
											// This is a file that was added uncompressed. It can be extracted with
											// read().
											is = entry.getAssetFileDescriptor().createInputStream();
										} else {
											// This is a compressed file. It is read through ZipFile.
											ZipFile zipFile;
											// Opened ZipFiles are cached in zrf.mZipFiles by file,
											// so each file is opened once for all its compressed
											// entries.
											if (null == (zipFile = zrf.mZipFiles.get(entry.mFile))) {
												zipFile = new ZipFile(entry.mFile, ZipFile.OPEN_READ);
												zrf.mZipFiles.put(entry.mFile, zipFile);
											}
											ZipEntry zipEntry = zipFile.getEntry(entryFileName);
											if (null != zipEntry) {
												is = zipFile.getInputStream(zipEntry);
											}
										}
									}
									dis = new DataInputStream(is);
									// Restarting the timer after the stream is opened keeps the
									// opening time out of the first rate sample.
									startTimer = SystemClock.uptimeMillis();
									// This reads exactly the uncompressed length in chunks of at
									// most 256 KB; if the stream ends early, readFully throws
									// EOFException, which the IOException handler below turns into
									// a failure.
									while (entryBytesRemaining > 0) {
										long readyToRead = BUFFER_SIZE;
										if (entryBytesRemaining > BUFFER_SIZE) {
											readyToRead = BUFFER_SIZE;
										} else {
											readyToRead = entryBytesRemaining;
										}
										dis.readFully(buf, 0, (int) readyToRead);
										crc.update(buf, 0, (int) readyToRead);
										entryBytesRemaining -= readyToRead;

										// Publish progress
										long now = SystemClock.uptimeMillis();
										long msElapsed = now - startTimer;
										// A chunk read in under a millisecond publishes no
										// progress and leaves the average unchanged.
										if (msElapsed > 0) {
											float averageBytesPerMS = ((float) readyToRead) / msElapsed;
											// The first sample is used as it is; later samples are
											// blended with the previous average.
											if (0.0f != smoothedBytesPerMS) {
												averageBytesPerMS = (averageBytesPerMS * SMOOTHING_FACTOR + smoothedBytesPerMS * (1.0f - SMOOTHING_FACTOR));
											}
											totalBytesRemaining -= readyToRead;
											// For example, 1,000,000 bytes left at 50 bytes/ms
											// gives an estimate of 20000 ms.
											long timeRemaining = (long) ((float) totalBytesRemaining / averageBytesPerMS);

											DownloadProgressInfo dpi = new DownloadProgressInfo(totalSize, totalSize - totalBytesRemaining, timeRemaining, averageBytesPerMS);
											publishProgress(dpi);
											smoothedBytesPerMS = averageBytesPerMS;
										}

										// Returning true here makes onPostExecute treat the
										// stopped check as a success and open the app.
										if (mCancelValidation) {
											return true;
										}
										startTimer = now;
									}
									// A single mismatched entry fails the whole check, and the
									// remaining entries and files are not read.
									if (crc.getValue() != ze.mCRC32) {
										new StringBuilder("CRC does not match for entry: ").append(ze.mFileName);
										new StringBuilder("In file: ").append(ze.mZipFileName);
										return false;
									}
								} finally {
									if (null != dis) {
										dis.close();
									}
								}
							}
						}
					} catch (IOException e) {
						// An I/O error in any file, including a short read, fails the check.
						e.printStackTrace();
						return false;
					}
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				// Only the first value is forwarded, since publishProgress sends one value per
				// call.
				expansionFileDownlaoder.onDownloadProgress(values[0]);				
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				new StringBuilder().append(result);
				
				// This is logged under the same event name that ExpansionFileActivity uses for the
				// download start, with the pass or fail result.
				Analytics.logEvent("ExpansionFileDownload1", "verified", result);// end of download
				if(result){
					context.openApp();
				}else{
					// On failure the download screen stays open with the failure text, and the app
					// is not opened.
					context.getExpansionFileDownloadViewController().updateProgressText(R.string.expansion_file_verification_failed);
				}
				super.onPostExecute(result);
			}

		};
		task.execute(new Object());
	}

	@Override
	public void onEvent(int etype, Object params) {
		switch (etype) {
		case -6: // cancel validation
			mCancelValidation = true;
			break;
		default:
			// The constructor registers only for -6, so any other type that reaches this listener
			// throws.
			throw new IllegalStateException();
		}
	}

}

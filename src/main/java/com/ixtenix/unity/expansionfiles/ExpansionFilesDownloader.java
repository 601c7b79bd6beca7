/*
 * Checks for and downloads the app's single main expansion file through the expansion downloader
 * library, and reacts to the library's state and progress callbacks. The constructor sets the
 * file's expected version and byte size from string resources, and expansionFilesDelivered
 * compares the file on disk against them. tryDownloadingExpansionFiles must run first: it fetches
 * the view controller that every callback uses and, when a download starts, creates the client
 * stub that onResume connects and onStop disconnects. Once connected, state changes drive the
 * progress text, analytics events, a stored first-failure flag and verification of the finished
 * file.
 */
package com.ixtenix.unity.expansionfiles;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.unity.R;

import java.util.Locale;

import junit.framework.Assert;

public class ExpansionFilesDownloader implements IDownloaderClient{
    private static final String FAILED = "Failed";
    private static final String SHARED_PREFERENCES = "ExpansionFilesDownloader";

    /**
     * Activity whose resources, package name, preferences and view controller every method uses;
     * it also supplies the downloader service class.
     */
    private ExpansionFileActivity context;

    /**
     * Created only when a download was started and null otherwise, in which case onResume and
     * onStop do nothing.
     */
    private IStub mDownloaderClientStub;

    private IDownloaderService mRemoteService;

    /**
     * Last state seen, starting at 0, so repeated notifications of the same state are dropped.
     */
    private int currentDlState;

    private ExpansionFileDownloadViewController expansionFileDownloadViewController;

    private XAPKFile[] xAPKS;

    private PackageManager packageManager;

    public ExpansionFilesDownloader(ExpansionFileActivity context) {
        this.context = context;

        // Build the XAPKFile array.
        xAPKS = new XAPKFile[1];
        xAPKS[0] = new XAPKFile();

        try {
            // A numeric override resource takes precedence; if it doesn't parse as an integer, the
            // installed versionCode is used instead. For example, an override of "12" gives
            // version 12 whatever the versionCode is.
            xAPKS[0].mFileVersion = Integer.parseInt(context.getResources().getString(R.string.obb_code_version_override));
        } catch (NumberFormatException e) {
            try {
                packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                xAPKS[0].mFileVersion = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e1) {
                // The app's own package is expected to be found, so failing to find it is treated
                // as an unrecoverable state.
                throw new IllegalStateException(e1);
            }
        }

        // A size resource that isn't a valid long makes the constructor throw
        // NumberFormatException; the size must match the file's length for expansionFilesDelivered
        // to return true.
        xAPKS[0].mFileSize = Long.parseLong(context.getResources().getString(R.string.obb_file_size));
        xAPKS[0].mIsMain = true;
    }

    public boolean tryDownloadingExpansionFiles() {
        // Build an Intent to start this activity from the Notification
        Intent notifierIntent = new Intent(context, context.getClass());
        // NEW_TASK lets the notification start the activity from outside an activity context;
        // CLEAR_TOP clears the activities above an existing instance.
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Start the download service (if required)
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Fetched here, so every download callback depends on this method having run first.
        expansionFileDownloadViewController = context.getExpansionFileDownloadViewController();
        int startResult = 0;
        try {
            // A zero result means nothing was started, so no stub is made and the method returns
            // false.
            startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, context.getDowloaderServiceClass());
        } catch (PackageManager.NameNotFoundException e) {
            Assert.fail("NameNotFoundException" + e);
            return false;
        }

        if (startResult != 0) {
            // Instantiate a member instance of IStub
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, context.getDowloaderServiceClass());
            return true;
        }
        return false;
    }

    public boolean expansionFilesDelivered() {
        for (XAPKFile xf : xAPKS) {
            System.identityHashCode("XAPKFile: " + xf);
            String fileName = Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
            // A missing file or one of another size ends the check with false; with the one-entry
            // array built in the constructor, this is a single check.
            if (!Helpers.doesFileExist(context, fileName, xf.mFileSize, false)) {
                return false;
            }
        }
        return true;
    }

    public void onResume() {
        System.identityHashCode(mDownloaderClientStub);
        if (mDownloaderClientStub != null) {
            // Connecting leads to onServiceConnected, which registers this stub's messenger with
            // the service.
            mDownloaderClientStub.connect(context);
        }

    }

    public void onStop() {
        System.identityHashCode(mDownloaderClientStub);

        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(context);
        }
    }

    // This is where you do set up to interface with the Market downloader
    // service proxy.
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Gives the service the client messenger so that state and progress callbacks reach this
        // object. mRemoteService is set only here, and cases 8 and 9 below depend on it.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(final int newState) {
        // Also drops an initial state of 0, because currentDlState starts there.
        if (newState == currentDlState)
            return;

        currentDlState = newState;
        System.identityHashCode("Current DL state: " + currentDlState);

        switch (newState) {
            case 5:
                Analytics.logEvent("ExpansionFileDownload1", "dlStatus", "completed");
                expansionFileDownloadViewController.updateProgressText(R.string.expansion_file_verifying);
                // The verifier receives the expected file list and this downloader.
                new ExpansionFileVerifyer(context, this).validateXAPKZipFiles(xAPKS);
                break;
            case 2:
            case 3:
                expansionFileDownloadViewController.updateProgressText(R.string.expansion_file_downloading);
                break;

            case 0:
            case 1:
                break;
            case 4:
            case 7:
                expansionFileDownloadViewController.updateProgressText(R.string.expansion_file_downloading);
                break;

            case 15:
            case 16:
            case 18:
            case 19:
                expansionFileDownloadViewController.updateProgressText(R.string.expansion_file_download_fail);
                // The country code is preferred; when the default locale has no country, the
                // language code is used instead.
                String countryOrLang = Locale.getDefault().getCountry();

                if (countryOrLang.isEmpty()) {
                    countryOrLang = Locale.getDefault().getLanguage();
                }

                // Only a device's first failure is tagged firstTimeFailed_ and recorded. For
                // example, state 16 logs firstTimeFailed_16 once and then failed_16 on every later
                // failure, since nothing in this class clears the flag.
                if (failedBefore()) {
                    Analytics.logEvent("ExpansionFileDownload1", "dlStatus", "failed_" + newState, "countryOrLang", countryOrLang);
                } else {
                    Analytics.logEvent("ExpansionFileDownload1", "dlStatus", "firstTimeFailed_" + newState, "countryOrLang", countryOrLang);
                    saveFailed();
                }

                break;
            case 17:
                expansionFileDownloadViewController.updateProgressText(R.string.expansion_file_download_fail_sd_card_full);
                Analytics.logEvent("ExpansionFileDownload1", "dlStatus", "sd_full");
                break;

            case 8:
            case 9:
                // States 8 and 9 are answered by setting download flag 1 and asking the service to
                // continue, which needs the mRemoteService set in onServiceConnected.
                mRemoteService.setDownloadFlags(1);
                mRemoteService.requestContinueDownload();
                break;

            default:
                // Any state not listed above is logged with its number and shown as a network
                // problem.
                Analytics.logEvent("ExpansionFileDownload1", "dlStatus", "failed_" + newState);
                expansionFileDownloadViewController.updateProgressText(R.string.expansion_file_network_problems);
                break;
        }
    }

    private boolean failedBefore() {
        return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean(FAILED, false);
    }

    private void saveFailed() {
        // commit writes synchronously, so the flag is stored before the next failure is counted.
        context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(FAILED, true).commit();
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        System.identityHashCode("OBB dl progress: " + progress.b);
        // Fields a and b are cast to int before the view controller receives them.
        expansionFileDownloadViewController.updateProgress((int) progress.a, (int) progress.b);
    }
}

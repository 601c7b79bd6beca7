/*
 * Decides whether a full-screen news item (an HTML page or a video) may be shown in the current
 * game session, and preloads it on a background thread. Values in the "prefs" shared preferences
 * drive both the eligibility checks and the loading: the grid URLs, the app id, the download time
 * and the connectivity rule. newSession resets per-session state, and onGamePlayStart records the
 * start time that checkCanShow requires. preloadNewsAsync runs preloadNews off the UI thread; this
 * may download and unpack a zip whose index.html is checked against a SHA-1 before the resolved
 * URL reaches the view helper on the UI thread. Skipped impressions, zip loads and lifecycle
 * changes are logged as events through the reporting client.
 */
package com.ixtenix.funnetworks.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Loads news in background thread.
 */
public class SoftNewsManager {
    private static final String TAG = SoftNewsManager.class.getName();

    /**
     * Time after a fresh install during which no news is shown.
     */
    private static final long FRESH_INSTALL_REPORTING_THRESHOLD = 60*60*1000L;
    /**
     * How old can grid response be?
     */
    private static final long GRID_RESPONSE_MAX_AGE = 6*24*60*60*1000L;

    /**
     * Supplies the ReportingAPI that receives every event logged here; the two-argument
     * constructor casts the activity to this type, so that activity must implement it.
     */
    public static interface NewsReportingClient {
        public ReportingAPI getReport();
        public void setNewsShownTime(long now);
    }

    /**
     * Read from the stored "jsonResponse" JSON; newsContainerSha1 both names the zip to download
     * ("<sha1>.zip") and is the expected SHA-1 of the zip's index.html.
     */
    public static class GridResponse implements NonObfuscatable {
        public String newsContainerSha1;

        @Override
        public String toString() {
            String out = "";
            out += "newsContainerSha1 = " + newsContainerSha1;
            return out;
        }
    }

    private final Activity activity;
    private final NewsReportingClient reportingClient;
    /**
     * Replaced on every newSession and passed to the view helper, so both read and write the same
     * alreadyShown flag.
     */
    private NewsState newsState;
    private final SoftHTMLNewsViewHelper htmlNewsView;
    /**
     * -1 means onGamePlayStart has not run in this session, and checkCanShow refuses until it
     * does.
     */
    private long gameplayStartTime = -1;
    private long freshInstallTime;
    /**
     * True only in the session that first writes the "newsFreshInstall" key; freshInstallTime then
     * holds that moment in ms.
     */
    private boolean freshInstall = false;
    private boolean timedOut = false;
    /**
     * Sent to the news page as the "rp" URL parameter.
     */
    private boolean gotPushNotification;
    /**
     * May be null; it is passed on to the view helper when a preload starts.
     */
    private NewsLoadedCallback newsLoadedCallback;

    /**
     * Logs "new-instance" and opens the first session; htmlNewsView may be null, in which case
     * nothing is ever preloaded or shown.
     */
    public SoftNewsManager(Activity activity, NewsReportingClient reportingClient, SoftHTMLNewsViewHelper htmlNewsView) {
        this.activity = activity;
        this.reportingClient = reportingClient;
        this.htmlNewsView = htmlNewsView;
        reportingClient.getReport().logEvent("new-instance");
        newSession();
    }

    /**
     * Throws ClassCastException if the activity does not implement NewsReportingClient.
     */
    public SoftNewsManager(Activity activity, SoftHTMLNewsViewHelper htmlNewsView) {
        this(activity, (NewsReportingClient) activity, htmlNewsView);
    }

    /**
     * The commit is synchronous, so every later session sees the key and treats the install as not
     * fresh.
     */
    public void newSession() {
        newsState = new NewsState(false);
        timedOut = false;
        gameplayStartTime = -1;
        freshInstallTime = 0;
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        freshInstall = !prefs.contains("newsFreshInstall");
        if (freshInstall) {
            freshInstallTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("newsFreshInstall", false);
            editor.commit();
        }
        if (htmlNewsView != null) {
            htmlNewsView.setNewsState(newsState);
        }
        reportingClient.getReport().logEvent("new-session");
    }

    public void onGamePlayStart() {
        gameplayStartTime = System.currentTimeMillis();
        // open the action from the launch intent only once per timestamp
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null && activity.getIntent().getExtras().containsKey("action")) {
            String uri = activity.getIntent().getExtras().getString("action");
            long actionTs = activity.getIntent().getExtras().getLong("actionTs");
            SharedPreferences actionDuplicates = activity.getSharedPreferences("actionDuplicates", Context.MODE_PRIVATE);
            if (! actionDuplicates.contains(uri + actionTs)) {
                actionDuplicates.edit().putBoolean(uri + actionTs, true).commit();
                ActionUtils.openUri(activity, Uri.parse(uri));
            }
        }
    }
    
    /**
     * Normal check that honours both the timeout and the already-shown flag.
     */
    public final boolean canShow(boolean silent) {
        return checkCanShow(false, false, silent);
    }

    /**
     * Checks run cheapest first: the session flags, stored grid data, preload state,
     * isNewsEligible (which logs its own reasons), then connectivity. The gameplay-start reason is
     * logged even when silent is true. The already-shown case returns without logging.
     */
    public final boolean checkCanShow(boolean ignoreTimeout, boolean ignoreShown, boolean silent) {
        if (gameplayStartTime == -1) {
            reportingClient.getReport().logEvent("no-imp", "reason", "gameplay-start-not-called");
            return false;
        }
        if (newsState.alreadyShown && !ignoreShown) {
            return false;
        }
        if (timedOut && !ignoreTimeout) {
            if (! silent) {
                reportingClient.getReport().logEvent("no-imp", "reason", "timeout");
            }
            return false;
        }
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean hasGridData = prefs.contains("fullScreenNewsHtmlUrl") || prefs.contains("videoUrl");
        if (! hasGridData || htmlNewsView == null) {
            return false;
        }
        // The || short-circuits, so eligibility, and its logging, is evaluated only once the view
        // helper reports a preload.
        if (! isPreloaded() || ! isNewsEligible(prefs)) {
            return false;
        }

        // "none" (the default) always passes, "any" needs a network, and "wifi" needs a network
        // plus Wi-Fi; any other value, or an unmet rule, falls through to false.
        String requiredConnectivity = prefs.getString("requiredConnectivity", "none");
        if (requiredConnectivity.equals("none")) {
            return true;
        }
        boolean online = Util.isNetworkAvailable(activity);
        if (requiredConnectivity.equals("any") && online) {
            return true;
        }
        if (requiredConnectivity.equals("wifi") && online && Util.isWifiConnected(activity)) {
            return true;
        }
        new StringBuilder("News required connectivity false; requiredConnectivity=").append(requiredConnectivity)
                .append(", online=").append(online);
        if (! silent) {
            reportingClient.getReport().logEvent("no-imp", "reason", "connectivity-mismatch");
        }
        return false;
    }

    public final boolean isPreloaded() {
        return this.htmlNewsView != null && this.htmlNewsView.isPreloaded();
    }

    /**
     * Clears the flag on the shared state object, so preloadNews and checkCanShow allow news again
     * within the same session.
     */
    public void resetNewsState() {
        newsState.setAlreadyShown(false);
    }

    /**
     * Downloads file (synchronous).
     *
     * @param url request
     * @param output local file where result is stored
     * @return HTTP status code, 204 if the response has no entity, or -1 if reading or writing
     *         failed (the output file is then deleted)
     */
    public static int downloadFile(String url, File output) {
        // Holds the last known status. A non-200 response returns before the output file is
        // opened, so the file is left untouched. A new client is created on each call and shut
        // down in the outer finally.
        int status = 200;
        HttpClient client = new DefaultHttpClient();
        try {
            try {
                new StringBuilder("url = ").append(url);

                // Prepare a request object
                HttpGet httpGet = new HttpGet(url);

                // Execute the request
                HttpResponse response;
                response = client.execute(httpGet);

                // Examine the response status
                StatusLine statusLine = response.getStatusLine();
                new StringBuilder("statusLine = ").append(statusLine);
                int statusCode = statusLine.getStatusCode();
                status = statusCode;

                if (statusCode != 200) {
                    return status;
                }

                // Get hold of the response entity
                HttpEntity entity = response.getEntity();

                // If the response does not enclose an entity, there is no need
                // to worry about connection release
                if (entity == null) {
                    return 204;
                }

                try {
                    new StringBuilder("encoding = ").append(entity.getContentEncoding());
                    new StringBuilder("length = ").append(entity.getContentLength());
                    new StringBuilder("type = ").append(entity.getContentType());

                    // The nested finally blocks close the file stream and the response stream,
                    // then consume the entity, whatever the copy loop throws.
                    InputStream inputStream = new BufferedInputStream(entity.getContent());

                    try {
                        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(output));
                        try {
                            int numBytes = 0;
                            byte[] buffer = new byte[16 * 1024];
                            // read returns -1 at end of stream; the loop also stops on a
                            // zero-length read.
                            while ((numBytes = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, numBytes);
                            }
                        } finally {
                            outputStream.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                } finally {
                    // Do not need the rest
                    // Consume the content entity
                    entity.consumeContent();
                }
            } catch (IOException ex) {
                new StringBuilder().append(ex);
                // Removing the partial file matters because resolveNewsUrl judges success by
                // whether the zip file exists.
                output.delete();
                status = -1;
            } catch (IllegalArgumentException ex) {
                new StringBuilder().append(ex);
            } catch (SecurityException ex) {
                new StringBuilder().append(ex);
            }

        } finally {
            // When HttpClient instance is no longer needed,
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            client.getConnectionManager().shutdown();
        }

        return status;
    }

    /**
     * Depth-first: children are removed before their directory, because File.delete does not
     * remove a non-empty directory.
     */
    public static void deltree(File f) {
        if (! f.exists()) {
            return;
        }
        if (f.isFile()) {
            f.delete();
        }
        else if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                deltree(child);
            }
            f.delete();
        }
    }

    /**
     * Empties the folder that holds the zip but keeps the folder; if that path is a plain file, it
     * is deleted instead.
     */
    private static void clearDownloadFolder(File zipFile) {
        File downloadFolder = zipFile.getParentFile();
        new StringBuilder("download folder = ").append(downloadFolder);
        if (! downloadFolder.exists()) {
            return;
        }
        if (downloadFolder.isFile()) {
            downloadFolder.delete();
        }
        else {
            for (File child : downloadFolder.listFiles()) {
                SoftNewsManager.deltree(child);
            }
        }
    }

    /**
     * Removes everything inside the extract folder but keeps the folder itself.
     */
    private static void clearExtractFolder(File extractFolder) {
        new StringBuilder("extract folder = ").append(extractFolder);
        if (! extractFolder.exists()) {
            return;
        }
        for (File child : extractFolder.listFiles()) {
            SoftNewsManager.deltree(child);
        }
    }

    public final String resolveNewsUrl(String url, String newsContainerSha1) {

        if (url.contains("/index.html") && newsContainerSha1 != null) {
            File downloadFolder = new File(Util.getStorageDir(activity), "html/download");
            downloadFolder.mkdirs();
            File extractFolder = new File(Util.getStorageDir(activity), "html/extract");
            extractFolder.mkdirs();

            String zipFileName = newsContainerSha1 + ".zip";
            File zipFile = new File(downloadFolder, zipFileName);

            if (! zipFile.exists()) {

                // clear entire folder before downloading
                SoftNewsManager.clearDownloadFolder(zipFile);
                SoftNewsManager.clearExtractFolder(extractFolder);

                long start = System.currentTimeMillis();
                try {
                    String baseUrl = url;
                    int idx = baseUrl.indexOf("index.html");
                    if (idx != -1) {
                        baseUrl = baseUrl.substring(0, idx);
                    }
                    String newsUrl = baseUrl + zipFileName;
                    SoftNewsManager.downloadFile(newsUrl, zipFile);
                    // A failed or non-200 download leaves no file, so the remote URL is kept; the
                    // finally block still runs and logs "zip-load-error" with the duration in ms.
                    if (! zipFile.exists()) {
                        return url;
                    }
                } finally {
                    long elapsed = System.currentTimeMillis() - start;
                    if (zipFile.exists()) {
                        reportingClient.getReport().logEvent("zip-load", "duration", "" + elapsed);
                    }
                    else {
                        reportingClient.getReport().logEvent("zip-load-error", "duration", "" + elapsed);
                    }
                }
            }

            ZipInputStream zipIn = null;
            try {
                // The digest is updated only with the bytes of the entry named "index.html" after
                // sanitizing, so a file of that name in a subfolder is not hashed.
                MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                boolean hashMismatch = false;
                zipIn = new ZipInputStream(new FileInputStream(zipFile));
                ZipEntry zipEntry = zipIn.getNextEntry();
                while (zipEntry != null) {
                    String name = Util.sanitizePath(zipEntry.getName());

                    boolean checkSha1 = "index.html".equals(name);

                    File file = new File(extractFolder, name);
                    // Creates the entry's parent directories so that nested paths inside the zip
                    // can be written.
                    new File(file.getParent()).mkdirs();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        int numBytes = 0;
                        byte[] buffer = new byte[16 * 1024];
                        while ((numBytes = zipIn.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, numBytes);
                            if (checkSha1) {
                                sha1.update(buffer, 0, numBytes);
                            }
                        }
                        if (checkSha1) {
                            byte[] bytes = sha1.digest();
                            String hash = Util.toHexString(bytes);
                            new StringBuilder("hash = ").append(hash);
                            new StringBuilder("sha1 = ").append(newsContainerSha1);
                            // The hex digest is compared case-insensitively with the expected
                            // SHA-1.
                            if (!hash.equalsIgnoreCase(newsContainerSha1)) {
                                hashMismatch = true;
                                // Stops extraction; entries after index.html are not written.
                                break;
                            }
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                    zipEntry = zipIn.getNextEntry();
                }
                zipIn.closeEntry();

                zipIn.close();

                // On a mismatch the extracted files and the zip are removed, so the next call
                // downloads again. The thrown exception reaches the catch below, and the URL stays
                // remote.
                if (hashMismatch) {
                    SoftNewsManager.clearExtractFolder(extractFolder);
                    zipFile.delete();
                    throw new IOException("index.html hash does not match newsContainerSha1");
                }

                // When the URL has no query, "?" is appended so that the "&..." parameters added
                // later in preloadNews form a valid query.
                url = "file://" + new File(extractFolder, "index.html") + (url.indexOf('?') == -1 ? "?" : url.substring(url.indexOf('?')));
            } catch (Exception ex) {
                reportingClient.getReport().logEvent("unzip-error");
                new StringBuilder().append(ex);
            } finally {
                // Closes the stream on the exception paths; after a normal run it repeats the
                // earlier close.
                try {
                    if (zipIn != null) {
                        zipIn.close();
                    }
                } catch (IOException ignore) {}
            }
        }
        return url;
    }

    /**
     * Must be called on the UI thread. Each call starts its own thread, and because preloadNews is
     * synchronized, overlapping calls run one after another.
     */
    public void preloadNewsAsync() {
        Util.ensureUiThread();
        new Thread() {
            @Override
            public void run() {
                preloadNews();
            }
        }.start();
    }

    /**
     * Returns true once a load has been handed to the UI thread. The HTML URL takes precedence
     * over the video when both are stored. Runs off the UI thread because resolveNewsUrl may
     * download and unpack files.
     */
    private synchronized boolean preloadNews() {
        Util.ensureNotUiThread();
        if (newsState.alreadyShown) {
            return false;
        }

        final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (! isNewsEligible(prefs)) {
            return false;
        }

        boolean hasGridData = prefs.contains("fullScreenNewsHtmlUrl") || prefs.contains("videoUrl");
        if (! hasGridData) {
            return false;
        }
        if (htmlNewsView == null) {
            return false;
        }

        // Preloading needs a network, even though checkCanShow may allow showing without one when
        // the rule is "none".
        if (! Util.isNetworkAvailable(activity)) {
            return false;
        }

        // Called on the background thread, before the URL is resolved.
        if (newsLoadedCallback != null) {
            newsLoadedCallback.loadingStarted();
        }

        String htmlUrl = prefs.getString("fullScreenNewsHtmlUrl", null);
        final String videoUrl = prefs.getString("videoUrl", null);

        if (htmlUrl != null) {
            GridResponse gridResponse = null;
            try {
                // A missing or unreadable JSON gives an empty GridResponse with a null SHA-1, so
                // resolveNewsUrl returns htmlUrl unchanged.
                gridResponse = Util.readJsonObject(activity, "jsonResponse", GridResponse.class);
            } catch (IOException ignore) {}

            if (gridResponse == null) {
                gridResponse = new GridResponse();
            }
            new StringBuilder("gridResponse = ").append(gridResponse);

            final String resolvedUrl = resolveNewsUrl(htmlUrl, gridResponse.newsContainerSha1);

            // The URL is finished on the UI thread, posted via the report's log handler;
            // ensureUiThread below enforces this before the session count is read.
            reportingClient.getReport().runOnLogHandler(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String url = resolvedUrl;
                            {
                                StringBuilder stringBuilder = new StringBuilder(url);

                                // Feeds cacheDuration: -1 when no download time is stored,
                                // otherwise the ms since the grid download, e.g. 90000 for 90
                                // seconds ago.
                                long downloadTime = prefs.getLong("newsDownloaded", 0L);

                                // add extra params
                                stringBuilder
                                        .append("&rp=").append(gotPushNotification)
                                        .append("&jb=").append(new File("/system/bin/su").exists() || new File("/system/xbin/su").exists())
                                        .append("&cwifi=").append(Util.isWifiConnected(activity))
                                        .append("&crpx=").append(FunNetworks.isUseApps2(activity))
                                        .append("&appStartTs=").append(reportingClient.getReport().appStartTime)
                                        .append("&sessions=");
                                ReportingAPI report = reportingClient.getReport();
                                Util.ensureUiThread();
                                stringBuilder
                                        .append(report.sessionCounter.getSessionCount(report.settings.newsReportingId))
                                        .append("&cacheDuration=").append((downloadTime == 0 ? -1 : System.currentTimeMillis() - downloadTime));
                                // The reporting URL is added only when the report returns a
                                // non-empty value.
                                if (!reportingClient.getReport().getReportingUrl().equals("")) {
                                    stringBuilder.append("&reportingUrl=").append(reportingClient.getReport().getReportingUrl());
                                }
                                url = stringBuilder.toString();
                            }
                            String appId = prefs.getString("appId", "");
                            new StringBuilder("url = ").append(url);

                            // preloadHtml reports whether loading began; the result is not used
                            // further.
                            final boolean startedLoading = htmlNewsView.preloadHtml(appId, url, newsLoadedCallback);
                            if (! startedLoading) {
                                String tag = TAG;
                            }
                        }
                    });
                }
            });

            // Returns before the posted UI work runs, so true means only that the load was
            // scheduled.
            return true;
        }
        // impUrl and the click URL (stored under key "url") may be null and are passed on as they
        // are.
        if (videoUrl != null) {
            final String impUrl = prefs.getString("impUrl", null);
            final String clickUrl = prefs.getString("url", null);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String appId = prefs.getString("appId", "");

                    final boolean startedLoading = htmlNewsView.preloadVideo(appId, videoUrl, impUrl, clickUrl, newsLoadedCallback);
                    if (! startedLoading) {
                        String tag = TAG;
                    }
                }
            });

            return true;
        }
        return false;
    }

    /**
     * Shared by checkCanShow and preloadNews, so every check logs its reason again. The order is:
     * grid download in progress, target app already installed, "shown" flag, fresh-install delay
     * of 3,600,000 ms (e.g. 20 minutes in logs duration 1200000), no stored download time, then
     * age above 518,400,000 ms (six days), e.g. data seven days old logs "too-old".
     */
    private boolean isNewsEligible(SharedPreferences prefs) {
        if (GridManager.isDownloading()) {
            return false;
        }

        String appId = prefs.getString("appId", "");
        if (Util.isAppInstalled(activity, appId)) {
            new StringBuilder("App is already installed; appId=").append(appId);
            reportingClient.getReport().logEvent("no-imp", "reason", "already-installed");
            return false;
        }

        if (prefs.getBoolean("shown", false)) {
            return false;
        }

        long now = System.currentTimeMillis();

        if (freshInstall) {
            if ((now - freshInstallTime) < FRESH_INSTALL_REPORTING_THRESHOLD) {
                reportingClient.getReport().logEvent("no-imp", "reason", "first-start", "duration", "" + (System.currentTimeMillis() - freshInstallTime));
                return false;
            }
        }

        long downloadTime = prefs.getLong("newsDownloaded", 0L);
        if (downloadTime <= 0) {
            reportingClient.getReport().logEvent("no-imp", "reason", "no-grid-data");
            return false;
        }

        if ((System.currentTimeMillis() - downloadTime) > GRID_RESPONSE_MAX_AGE) {
            reportingClient.getReport().logEvent("no-imp", "reason", "too-old");
            return false;
        }

        return true;
    }

    public static String getWardrobeRedirectUrl(String url) {
        Uri uri = Uri.parse(url);

        String redirectUrl = uri.getQueryParameter("redirectUrl");
        if (redirectUrl != null) {
            String scheme = Uri.parse(redirectUrl).getScheme();
            if (scheme != null && scheme.equals("o7wardrobe")) {
                return redirectUrl;
            }
        }
        return null;
    }

    /**
     * Read when the HTML URL is assembled, so it affects only preloads that run after it is set.
     */
    public void setGotPushNotification(boolean gotPushNotification) {
        this.gotPushNotification = gotPushNotification;
    }

    /**
     * Used by the next preload; null is allowed and skips the loadingStarted call.
     */
    public void setNewsLoadedCallback(NewsLoadedCallback newsLoadedCallback) {
        this.newsLoadedCallback = newsLoadedCallback;
    }

    /**
     * Logs "resume" and forwards the lifecycle call to the view helper when one exists.
     */
    public void onResume() {
        reportingClient.getReport().logEvent("resume");
        if (htmlNewsView != null) {
            htmlNewsView.onResume();
        }
    }

    /**
     * Logs "pause" and forwards the lifecycle call to the view helper when one exists.
     */
    public void onPause() {
        reportingClient.getReport().logEvent("pause");
        if (htmlNewsView != null) {
            htmlNewsView.onPause();
        }
    }
}

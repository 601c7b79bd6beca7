/*
 * Fetches an interstitial description from a report URL and keeps it only if its advertised app
 * isn't installed and a network is available. preloadInterstitialAsync, called on the UI thread,
 * starts the work on a new thread. The synchronized worker requests and parses the JSON and
 * resolves the page URL through the shared news manager when one is set. It then switches to the
 * UI thread to append device query parameters and call the helper's preload. interstitialPending
 * later asks whether that preload has finished. Set the callback before preloading, because it is
 * read on the UI thread when preload runs.
 */
package com.ixtenix.unity.o7interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;

import org.json.JSONObject;

public class O7InterstitialManager {

    private final static String TAG = O7InterstitialManager.class.getName();

    /**
     * Static, so the one news manager set through setNewsManager applies to every instance; while
     * it is null, the page URL is used as received.
     */
    private static SoftNewsManager newsManager;

    private final Activity activity;
    private final O7InterstitialViewHelper viewHelper;

    private O7InterstitialLoadedCallback callback;

    public O7InterstitialManager(Activity activity, O7InterstitialViewHelper viewHelper) {
        this.activity = activity;
        this.viewHelper = viewHelper;
    }

    public boolean interstitialPending(O7InterstitialData data) {
        // Requires a page URL and a helper whose preload has finished, and repeats the app check,
        // since the advertised app may have been installed after preloading.
        return data != null && (data.fullScreenNewsHtmlUrl != null && viewHelper != null) && viewHelper.isPreloaded() &&
                shouldShow(data);
    }

    public void preloadInterstitialAsync(final String urlPrefix, final String channelId) {
        // Must be called on the UI thread; the network request then runs on a new thread, as
        // preloadInterstitial requires.
        Util.ensureUiThread();

        new Thread() {
            @Override
            public void run() {
                preloadInterstitial(urlPrefix, channelId);
            }
        }.start();
    }

    /**
     * Synchronized, so overlapping preloads on one manager run one after another. Returns false
     * without touching the helper when the data is missing or filtered out.
     */
    private synchronized boolean preloadInterstitial(String urlPrefix, final String channelId) {
        Util.ensureNotUiThread();

        // Get the response from the server...
        final O7InterstitialData data = requestInterstitial(urlPrefix, channelId);
        if (data == null || !shouldShow(data) || (data.fullScreenNewsHtmlUrl == null || viewHelper == null) || !Util.isNetworkAvailable(activity)) {
            return false;
        }
        final String resolvedUrl = newsManager != null ? newsManager.resolveNewsUrl(data.fullScreenNewsHtmlUrl, data.newsContainerSha1) : data.fullScreenNewsHtmlUrl;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder(resolvedUrl);
                sb
                        .append("&jb=")
                        .append((new File("/system/bin/su")).exists() || (new File("/system/xbin/su")).exists())
                        .append("&cwifi=")
                        .append(Util.isWifiConnected(activity))
                        .append("&crpx=")
                        .append(FunNetworks.isUseApps2(activity));
                data.fullScreenNewsHtmlUrl = sb.toString();
                System.identityHashCode("url = " + data.fullScreenNewsHtmlUrl);
                // preload receives the callback as it is at this moment.
                viewHelper.preload(data, callback);
            }
        });
        return true;
    }

    private boolean shouldShow(O7InterstitialData data) {
        // A null appId skips the install check, so the interstitial counts as showable.
        if (data.appId != null && Util.isAppInstalled(activity, data.appId)) {
            System.identityHashCode("App is already installed; appId=" + data.appId);
            return false;
        }
        return true;
    }

    public void setCallback(O7InterstitialLoadedCallback callback) {
        this.callback = callback;
    }

    private O7InterstitialData requestInterstitial(String urlPrefix, final String channelId) {
        final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Defaults to 0 when no grid download time has been stored.
        final long lastGridDownload = prefs.getLong("lastGridDownload", 0);
        final String reportUrl = FunNetworks.buildReportUrl(
                urlPrefix,
                activity,
                FunNetworks.isUseApps2(activity),
                lastGridDownload);

        final O7InterstitialData data;
        try {
            System.identityHashCode("REST: " + reportUrl);

            // Get the response from the server...
            JSONObject response = RESTClient.requestJson(reportUrl, null, false, FunNetworks
                    .getUserAgent());

            // ...parse the response...
            data = new O7InterstitialData();
            // getString throws when the key is missing, so a response without a page URL yields
            // null through the catch below; the other fields are optional and null when absent.
            data.fullScreenNewsHtmlUrl = response.getString("fullScreenNewsHtmlUrl");
            data.appId = response.optString("appId", null);
            data.closeUrl = response.optString("closeUrl", null);
            data.newsContainerSha1 = response.optString("newsContainerSha1", null);
            data.channelId = channelId;

            return data;
        } catch (Exception e) {
            // Any failure, whether in the request or in parsing, is printed and returned as null.
            e.printStackTrace();
            return null;
        }
    }

    public static void setNewsManager(SoftNewsManager newsManager) {
        O7InterstitialManager.newsManager = newsManager;
    }
}

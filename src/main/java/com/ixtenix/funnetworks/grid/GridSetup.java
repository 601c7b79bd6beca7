/*
 * Decides whether the grid data must be downloaded again, starts a GridChecker thread for that,
 * and turns the stored grid data into the grid button image. checkGrid picks either a download or
 * a check against stored data, and lets only one checker run at a time. The checker calls back
 * into showGridButton, which reads the stored JSON and fetches or reuses the cached button image
 * off the UI thread, then posts the result to the UI thread. The constructor wipes grid data left
 * by a different app version, and clearGrid resets the download time so the next check downloads
 * again.
 */
package com.ixtenix.funnetworks.grid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridSetup {

    /**
     * Written by showGridButton on the calling thread and read by the posted UI runnable, so the
     * image is ready before the view is touched.
     */
    private Drawable buttonDrawable;
    /**
     * Set only on the UI thread once an image was loaded; isAvailable reads it.
     */
    private boolean hasButton = false;
    public String cachedButtonPath;

    protected GridManager manager;
    /**
     * Non-null while a GridChecker thread runs; GridChecker.run sets it back to null in its
     * finally block, which lets the next checkGrid start a new one.
     */
    protected GridChecker checker;
    protected SharedPreferences prefs;

    public GridSetup(GridManager gridManager) {
        manager = gridManager;

        // Shared preferences
        prefs = manager.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Remove old grid data
        if (Util.hasData(manager.activity, "gridData")) {
            // Stored grid data is tied to the app version code; a missing key counts as version 1,
            // and data stored under any other version is cleared below.
            int gridDataVersion = prefs.getInt("gridDataVersion", 1);

            if (gridDataVersion != Util.getVersionCode(manager.activity)) {
                // Ensure re-registration when no push id is stored
                if (!prefs.contains("bsb_pid")) {
                    PushNotifications.reRegister(manager.activity, true);
                }

                clearGrid();
            }
        }
    }

    public void clearGrid() {
        // Clear related preferences
        SharedPreferences.Editor e = prefs.edit();
        if (prefs.contains("updateUrl"))
            e.remove("updateUrl");
        // A last download time of zero makes the age test in checkGrid pass; the removed gridData
        // alone would also force a download.
        e.putLong("lastGridDownload", 0);
        e.commit();

        // Remove grid data
        Util.removeData(manager.activity, "gridData");
    }

    /**
     * Scans the appGroupItems of every home panel for an item whose friendId equals this app's
     * package name and takes its gridButtonUrl; a later match overwrites an earlier one. Panels or
     * items that fail to parse are skipped. Returns null when no grid data can be loaded or the
     * array is empty.
     */
    private String getButtonUrl() throws JSONException {
        String result = null;

        // Open grid data file
        String grid = null;
        try {
            grid = Util.loadData(manager.activity, "gridData");
        } catch (IOException e) {
        }

        // Find grid button
        if (grid != null) {
            JSONArray gridArray = new JSONArray(grid);

            if (gridArray.length() != 0) {
                String defaultButtonUrl = null;
                int i;
                int j;
                for (i = 0; i < gridArray.length(); i++) {
                    try {
                        JSONObject homePanel = gridArray.getJSONObject(i);

                        JSONArray appGroupItems = RESTClient.optJsonArray(homePanel, "appGroupItems");
                        for (j = 0; j < appGroupItems.length(); j++) {
                            try {
                                JSONObject testItem = appGroupItems.getJSONObject(j);

                                String friendId = testItem.getString("friendId");

                                if (manager.activity.getPackageName().equals(friendId))
                                    defaultButtonUrl = testItem.getString("gridButtonUrl");
                            } catch (Exception ex) {
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // With no match, the first item of the first panel is used; a JSONException here
                // is not caught and leaves the method.
                if (defaultButtonUrl == null) {
                    JSONObject homePanel = gridArray.getJSONObject(0);

                    JSONArray appGroupItems = RESTClient.optJsonArray(homePanel, "appGroupItems");
                    JSONObject firstItem = appGroupItems.getJSONObject(0);

                    defaultButtonUrl = firstItem.getString("gridButtonUrl");
                }

                // The size in the file name is swapped for the grid_button_size string, so a URL
                // ending in "icon60.png" becomes "icon" plus that string plus ".png".
                result = defaultButtonUrl.replace("60.png", manager.activity.getString(R.string.grid_button_size) + ".png");
            }
        }

        return result;
    }

    /**
     * Runs on the GridChecker thread because the image may be downloaded here; only the view
     * update and the ready callback are posted to the UI thread. Any exception, including a JSON
     * error from getButtonUrl, is swallowed and then no callback fires.
     */
    public void showGridButton() {
        try {
            String buttonUrl = getButtonUrl();

            final URL fUrl = buttonUrl != null ? new URL(buttonUrl) : null;
            if (buttonUrl != null) {
                buttonDrawable = Util.getCachedDrawable(manager.activity, fUrl);
                // A cache miss triggers a download and a second cache read; a failed download
                // leaves the drawable null.
                if (buttonDrawable == null && Util.downloadToCache(manager.activity, fUrl) != null) {
                    buttonDrawable = Util.getCachedDrawable(manager.activity, fUrl);
                }
            }

            final ImageView imageView = (ImageView) manager.activity.findViewById(manager.gridButtonId);

            manager.activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Init grid elements
                    GridManager.init(manager.gridSoftView);

                    // Load button from cache
                    if (imageView != null) {
                        imageView.setImageDrawable(buttonDrawable);
                    }

                    hasButton = buttonDrawable != null;
                    // The path is set only when an image was loaded, from the file the URL maps to
                    // through Util.toFileName.
                    cachedButtonPath = hasButton && fUrl != null ? manager.activity.getFileStreamPath(Util.toFileName(fUrl.toString())).getAbsolutePath() : null;

                    GridManager.OnGridReadyCallback callback = manager.getOnGridReadyCallback();
                    if (callback != null) {
                        callback.onGridReady();
                    }
                }
            });
        } catch (Exception e) {
            // errors while showing the grid button are ignored
        }
    }

    /**
     * Synchronized around the null test so two callers cannot both start a checker; a call made
     * while one runs is dropped, not queued.
     */
    public synchronized void checkGrid(boolean forceRefresh, String additionalParams, boolean setupGrid) {
        if (checker == null) {
            long lastDownload = prefs.getLong("lastGridDownload", 0);
            boolean lastConnectionTypeWasWifi = prefs.getBoolean("lastConnectivityWasWifi", true);
            // True when the grid is marked shown, the last recorded connection was not Wi-Fi and
            // the device is on Wi-Fi now; this forces a fresh download.
            boolean previousGridNotHidden = prefs.getBoolean("shown", true) && !lastConnectionTypeWasWifi && Util.isWifiConnected(manager.activity);

            // Download the grid when it is older than a day or a refresh is needed
            if (System.currentTimeMillis() - lastDownload >= GridManager.GRID_CHECK_INTERVAL_MILLIS || forceRefresh || setupGrid || previousGridNotHidden || !Util.hasData(manager.activity, "gridData")) {
                // The activity must implement SoftNewsManager.NewsReportingClient, or the cast
                // used for the event log throws ClassCastException.
                checker = new GridChecker(this, true, forceRefresh, additionalParams);

                ((SoftNewsManager.NewsReportingClient) manager.activity).getReport().logEvent("ReadyForNewGrid");
            } else {
                // Without a download the checker only sets up ad providers, shows the button from
                // stored data and refreshes the video gallery.
                checker = new GridChecker(this, false, forceRefresh, additionalParams);
            }

            checker.start();
        }
    }

    /**
     * Needs both a loaded button image and a grid HTML URL.
     */
    public final boolean isAvailable() {
        return hasButton && GridManager.getGridHtmlUrl(manager.activity) != null;
    }

}

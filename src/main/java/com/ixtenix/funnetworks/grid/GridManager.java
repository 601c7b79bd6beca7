/*
 * Fetches a remote JSON configuration, called the grid here, on a background thread, copies
 * selected fields into the "prefs" SharedPreferences and into internal data files, and then
 * notifies the UI thread through optional callbacks. setupGrid loads the previously stored
 * app-group data, sets up ad providers from the stored preferences, and starts a worker thread.
 * That thread calls downloadGridData at most twice and then runs the video gallery ZIP and JSON
 * checks, each up to four times. downloadGridData requests the grid with one fallback URL variant,
 * stages every write or removal on a single editor that is committed once, and stores salted
 * hashes of some payloads so that isGridIntegrityOK can check them later. Static helpers read
 * stored values back, such as the update URL and the promo sharing text.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.VideoGallery;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity, a GridSetup built with a reference back to this manager, a VideoGallery for
 * the same activity, and the optional callbacks. The callback fields are read by the worker thread
 * each time it calls downloadGridData, so they should be set before setupGrid runs.
 */
public class GridManager {

    /**
     * loadingStarted is called directly on the thread that runs downloadGridData, which is the
     * worker thread when the download is started from setupGrid. onGridDownloaded is posted to the
     * UI thread after the commit.
     */
    public static interface OnGridDownloadedCallback {

        public abstract void loadingStarted();

        /**
         * firstInstall comes from optBoolean("firstInstall"), so it is false when the response
         * lacks that key.
         */
        public abstract void onGridDownloaded(boolean firstInstall, boolean showGridOnSuccess);
    }

    /**
     * Receives the message of the exception that ended response handling, posted to the UI thread.
     * This includes the case where no grid JSON could be obtained at all.
     */
    public static interface OnGridErrorCallback {

        public abstract void onGridError(String s);
    }

    public static interface OnGridReadyCallback {

        public abstract void onGridReady();
    }

    /**
     * Fires on the UI thread only after both the gallery ZIP check and the gallery JSON check have
     * succeeded within their attempt limits.
     */
    public static interface OnVideoGalleryReadyCallback {

        public abstract void onVideoGalleryReady();
    }

    /**
     * Receives the stored "adProviderPriority" JSON array string, or null if none was ever stored.
     * initAll is false for the early call in setupGrid and true for the call made after every
     * download attempt.
     */
    public static interface AdProvidersCallback {

        public abstract void setupAdProviders(String adProvidersString, boolean initAll);
    }

    /**
     * Same contract as AdProvidersCallback, but fed from the stored "videoAdProviders" string. It
     * is invoked only from downloadGridData's finally block, always with initAll true.
     */
    public static interface VideoAdProvidersCallback {

        public abstract void setupVideoAdProviders(String adProvidersString, boolean initAll);
    }


    /**
     * downloadGridData writes its preference keys as literals instead of these constants, so
     * changing one of these constants does not change the key that is stored.
     */
    public static final String PUZZLES_BUNDLE_PACKS = "bundleSpecialOffers";
    /**
     * Static, so it is shared by all instances. Set when a download starts and cleared once a
     * parsed grid has been committed, or when the download or its parsing fails.
     */
    private static volatile boolean isDownloading = false;
    /**
     * 60000 ms is one minute.
     */
    public static long gridCheckIntervalMillisDebug = 60000L;
    /**
     * Copied as plain strings and removed from prefs when the response lacks them
     * (putStringContainsRemove with resolve false).
     */
    protected static String gridPutStringContainsRemoveParams[] = {
        "subscriptionEmail", "subscribed", "musicVideoName", "musicVideoTitle", "subscribedPush", "videoGalleryMaxAge", "videoGalleryBadge", "videoGalleryBadgeTimestamp", "rewardedPushRequest", "generatedUdid", 
        "videoButtonBadge"
    };
    /**
     * Passed through FunNetworks.resolveUrl before they are stored, and removed from prefs when
     * the response lacks them.
     */
    protected static String gridPutStringContainsRemoveParamsApps2[] = {
        "aboutFBUrl", "aboutTWUrl", "promoVideoUrl", "promoVideoClickUrl", "promoVideoImpressionUrl", "fblIAP", "gridHtmlUrl", "musicVideoBuyUrl", "musicVideoFullVersionUrl", "musicVideoUrl", 
        "musicVideoBuyLabel", "reportingUrl", "rateAppUrl", "videoGalleryHtmlUrl", "buttonShopUrl"
    };
    /**
     * Stored as-is when present. When one is absent, the old stored value is kept because
     * putString never removes anything.
     */
    protected static String gridPutStringParams[] = {
        "promoVideoText", "sendFbFormat", "sendSmsFormat", "renrenPageId", "assetsURLPrefix", "iapFreeOffersCount", "reportingId"
    };
    /**
     * Resolved as URLs when present and, like gridPutStringParams, left unchanged when absent.
     */
    protected static String gridPutStringParamsApps[] = {
        "pnp"
    };
    public static final boolean GRID_DEBUG = true;
    /**
     * 86400000 ms is 24 hours.
     */
    public static final long GRID_CHECK_INTERVAL_MILLIS = 86400000L;
    /**
     * 64800000 ms is 18 hours.
     */
    public static final long GRID_SHOW_INTERVAL_MILLIS = 64800000L;
    public static final String TAG_GRID = "Grid";
    public static final String PREFS = "prefs";
    public static final String TAG = GridManager.class.getName();
    public static final String PREFS_PUZZLE = "prefs_puzzle";
    public static final String PREFS_VIDEO_GALLERY_BADGE = "videoGalleryBadge";
    public static final String PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP = "videoGalleryBadgeTimestamp";
    public static final String PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP = "videoGalleryBadgeShownTimestamp";
    /**
     * Despite the prefix, this is a key inside the "prefs" file, holding the time the video list
     * was last stored.
     */
    public static final String PREFS_VIDEO_LIST_TIMESTAMP = "prefs_vgTs";
    /**
     * A separate preferences file, holding only the two wheel reward strings.
     */
    public static final String PREFS_WHEEL = "prefs_wheel";
    /**
     * Stored together with a salted hash under "iapuPacksH" so that isGridIntegrityOK can verify
     * it.
     */
    private static final String IAPU_PACKS = "iapuPacks";
    public static final String JSON_PROMO_VIDEOS = "promoVideos";
    public static final String EXTERNAL_GAMES = "externalGames";
    public static final String PUZZLES_DOWNLOAD_BASE_URL = "puzzlesDownloadBaseUrl";
    public static final String PUZZLES_PACKS = "puzzlesPacks";
    public static final String CLIMBER_PRICES = "climberPrices";
    public static final String GROOVERACER_PACKS_ON_SALE = "packsOnSale";
    public static final String GROOVERACER_BUNDLE = "bundleOffers";
    public static final String SWAMPATTACK_SPECIAL_OFFERS = "specialOffers";
    public static final String JIGTY_URL = "jigtyUrl";
    public static final String JSON_SONGS_STORES = "songsStores";
    public static final String JSON_VIDEO_LIST = "videoLists";
    public static final String JSON_ADDON_DLBASEURL = "dlBaseUrl";
    public static final String JSON_ADDON_LIMIT = "addonLimit";
    public static final String JSON_ADDON_WITHDRAWN_LIST = "addonWithdrawnList";
    public static final String JSON_ADDON_ADDITIONAL_BACKGROUNDS = "additionalBackgrounds";
    public static final String JSON_BALANCE_AND_STOCK = "balanceAndStock";
    public static final String JSON_ADDON_CATEGORY_LIST = "grid.addOnCategoryList";
    /**
     * Unlike the category list, the add-on list and its hash go to data files through
     * Util.storeData instead of into prefs.
     */
    public static final String JSON_ADDON_LIST = "grid.addOnList";
    public static final String JSON_ADDON_SHOW_CATEGORIES = "storeInventory.showCategories";
    public static final String JSON_TOP_LIST = "topList";
    public static final String JSON_NEW_LIST = "newList";
    public static final String JSON_VIDEO_SHARING_LIST = "androidVideoShare";
    public static final String JSON_VIDEO_SENDING_LIST = "androidVideoSend";
    public static final String JSON_IMAGE_SHARING_LIST = "androidImageShare";
    public static final String JSON_LINK_SHARING_LIST = "androidLinkShare";
    public static final String JSON_WHEEL_REWARD_NORMAL = "wheelRewardNormal";
    public static final String JSON_WHEEL_REWARD_PUSH = "wheelRewardPush";
    public static final String JSON_PUZZLE_BASE_URL = "postcardsBaseUrl";
    public static final String JSON_INVITE_SHARING_LIST = "androidInviteShare";
    public static final String JSON_TOILET_PAPER_TEXTURE_LINK = "tissueBackgroundUrl";
    public static final String JSON_INFO_SHOP_URL = "infoShopUrl";
    public static final String JSON_INFO_WEBSITE_URL = "infoWebsiteUrl";
    public static final String JSON_AGE_SCREEN = "ageScreen";
    public static final String JSON_AGE_SCREEN_RECORDING = "asrEnabled";
    public static final String SHARING_PROMO_TEXT = "sharingPromoText";
    private static final String JSON_USE_APP_CIRCLE = "useAppCircle";
    public static final String JSON_AGE_OPT_IN = "adsAgeGateOptIn";
    public static final String REWARD_TARGET_GAMES = "rewardTargetGames";
    protected AdProvidersCallback adProvidersCallback;
    protected final Activity activity;
    protected final int gridButtonId;
    protected final GridSetup gridSetup;
    private OnGridErrorCallback onGridErrorCallback;
    private OnGridReadyCallback onGridReadyCallback;
    private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;
    private OnGridDownloadedCallback onGridDownloadedCallback;
    protected VideoAdProvidersCallback videoAdProvidersCallback;
    private final VideoGallery videoGallery;
    protected GridSoftViewHelper gridSoftView;
    /**
     * Static and shared by every call of getPromoSharingText on any thread. It is assigned only
     * when a promo lacks the requested id, and nothing in this class resets it to "default".
     */
    public static String oldId = "default";

    /**
     * gridSoftView is typed as Object but cast to GridSoftViewHelper here, so a non-null argument
     * of any other type throws ClassCastException during construction.
     */
    public GridManager(Activity activity, int gridButtonId, Object gridSoftView) {
        this.activity = activity;
        this.gridButtonId = gridButtonId;
        this.gridSoftView = (GridSoftViewHelper) gridSoftView;
        gridSetup = new GridSetup(this);
        videoGallery = new VideoGallery(activity);
        // WebView.setWebContentsDebuggingEnabled exists only from API 19 on. It is switched on
        // only when the app's manifest flags mark it debuggable, and it is a process-wide setting,
        // not a per-view one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int appFlags = activity.getApplicationInfo().flags;
            boolean debuggable = false;
            if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debuggable = true;
            }
            if (debuggable) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * Called on the UI thread by downloadGridData once a response has been parsed and committed.
     */
    public static void init(GridSoftViewHelper gridSoft){
        gridSoft.init();
    }


    /**
     * Shorthand for a check with no extra URL parameters and asynch set to false.
     */
    public void gridCheck(boolean showGridOnSuccess) {
        gridCheck(showGridOnSuccess, null, false);
    }

    public void gridCheck(boolean showGridOnSuccess, String additionalParams, boolean asynch) {
        gridSetup.checkGrid(showGridOnSuccess, additionalParams, asynch);
    }

    /**
     * Returns this so that setters can be chained. The field is read when setupGrid and the worker
     * thread run, not when it is set.
     */
    public GridManager setAdProvidersCallback(AdProvidersCallback adProvidersCallback) {
        this.adProvidersCallback = adProvidersCallback;
        return this;
    }

    public GridManager setVideoAdProvidersCallback(VideoAdProvidersCallback videoAdProvidersCallback) {
        this.videoAdProvidersCallback = videoAdProvidersCallback;
        return this;
    }

    /**
     * A no-op when the callback is null. Otherwise it passes the raw stored array string, which
     * may be null on a fresh install.
     */
    public static void setupAdProviders(AdProvidersCallback adProvidersCallback,Context context, boolean initAll) {
        if(adProvidersCallback != null) {
            adProvidersCallback.setupAdProviders(context.getSharedPreferences("prefs", 0).getString("adProviderPriority", null), initAll);
        }
    }

    public static void setupVideoAdProviders(VideoAdProvidersCallback videoAdProvidersCallback, Context context, boolean initAll) {
        if(videoAdProvidersCallback != null) {
            videoAdProvidersCallback.setupVideoAdProviders(context.getSharedPreferences("prefs", 0).getString("videoAdProviders", null), initAll);
        }
    }

    /**
     * "gridData" is the app-group array that the previous successful download stored. Its content
     * becomes the dataPath passed to Util.getInstalledApps for the POST body. If loading it throws
     * IOException, neither the ad provider setup nor the download starts.
     */
    public void setupGrid(boolean showGridOnSuccess,String additionalParams) {
        try {
            String dataPath = Util.loadData(activity, "gridData");
            setupAdProviders(adProvidersCallback, activity, false);
            downloadGridDataAsynch(dataPath, showGridOnSuccess, additionalParams);
        } catch (IOException e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e);
        }
    }


    /**
     * Each call starts a new plain thread. The callbacks and gridSoftView are read from the fields
     * at the moment each downloadGridData call is made.
     */
    private void downloadGridDataAsynch(final String dataPath, final boolean showGridOnSuccess, final String additionalParams) {
        (new Thread() {

            @Override
            public void run() {
                // downloadGridData returns true when no grid was obtained or when the response
                // carried "generatedUdid". The second call passes retryCount 1, which makes its
                // first request use useApps2 false before it falls back to true.
                int i = 0;
                // at most one repeated download
                while (downloadGridData(gridSoftView, adProvidersCallback, videoAdProvidersCallback, gridSetup, onGridDownloadedCallback, onGridErrorCallback, activity, dataPath, showGridOnSuccess, additionalParams, i) && i != 1) {
                    i++;
                    StringBuilder retryLog = new StringBuilder("Grid download failed OR backend asked us to switch UDID, getting Grid again - retry #");
                    retryLog.append(1);
                }
                // The counter is reused for the gallery checks. With the break at i == 3,
                // checkVideoGalleryZIP runs at most four times, back to back.
                i = 0;
                boolean zipReady;
                while (true) {
                    zipReady = VideoGallery.checkVideoGalleryZIP(videoGallery.context, false);
                    if (zipReady || i == 3) {
                        break;
                    }
                    i++;
                    StringBuilder zipRetryLog = new StringBuilder("checkVideoGalleryZIP() - retry #");
                    zipRetryLog.append(i);
                }

                // The gallery JSON is checked only once the ZIP check has passed, with the same
                // limit of four attempts.
                if (zipReady) {
                    i = 0;
                    boolean jsonReady;
                    while (true) {
                        jsonReady = videoGallery.checkVideoGalleryJSON(false);
                        if (jsonReady || i == 3) {
                            break;
                        }
                        i++;
                        StringBuilder jsonRetryLog = new StringBuilder("checkVideoGalleryJSON() - retry #");
                        jsonRetryLog.append(i);
                    }
                    // The callback field is read at this point, so a callback set during the
                    // download still receives the notification.
                    if (jsonReady && onVideoGalleryReadyCallback != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onVideoGalleryReadyCallback.onVideoGalleryReady();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Returns true when the caller should download again: no grid JSON was obtained, or
     * handleUDIDchange found a new generated id. A parse failure after a response arrived leaves
     * the result false. The requests go through RESTClient and return their results directly,
     * which is why setupGrid calls this from its worker thread.
     */
    public static boolean downloadGridData(final GridSoftViewHelper gridSoftViewHelper, AdProvidersCallback adProvidersCallback, VideoAdProvidersCallback videoAdProvidersCallback, GridSetup gridSetup, final OnGridDownloadedCallback onGridDownloadedCallback, final OnGridErrorCallback onGridErrorCallback, final Activity activity, String dataPath, final boolean showGridOnSuccess, String additionalParams, int retryCount) {
        // Cleared again after the commit and in the finally block, so isDownloading() reads true
        // only while a request or the parsing is in progress.
        isDownloading = true;
        if(onGridDownloadedCallback != null) {
            onGridDownloadedCallback.loadingStarted();
        }

        // Receives at most one URL, the chosen grid button image, which is fetched into the cache
        // after the commit.
        List<String> urlList = new LinkedList<>();
        SharedPreferences gridDataPrefs = activity.getSharedPreferences("prefs", 0);
        // The body has the form "ia=<installed apps>&am=<value>". Only the am value is
        // URL-encoded; the installed-apps list is appended exactly as Util returns it.
        StringBuilder postBody = new StringBuilder("ia=");
        postBody.append(Util.getInstalledApps(activity, dataPath));
        postBody.append("&am=");
        postBody.append(URLEncoder.encode(Util.buildAmParam(activity)));

        String postData = postBody.toString();
        android.content.SharedPreferences.Editor gridEditor = gridDataPrefs.edit();
        // A grid URL ending in "-devel" sends a news timestamp of 0 and makes the news block below
        // overwrite the stored news even when it is not newer.
        boolean isDevel = FunNetworks.getGridUrl().endsWith("-devel");

        long newsTimestamp;
        boolean useApps2;
        if(!isDevel) {
            newsTimestamp = gridDataPrefs.getLong("timestamp",0);
        } else {
            newsTimestamp = 0L;
        }

        // A retry never starts with the stored apps2 choice. It forces false first, and the
        // fallback below can then switch it to true.
        if(retryCount == 0) {
            useApps2 = FunNetworks.isUseApps2(activity);
        }else{
            useApps2 = false;
        }

        boolean isWifiConnection = Util.isWifiConnected(activity);
        StringBuilder lastServerResponse = new StringBuilder();
        JSONObject gridJson = null;

        try {
            long time = gridDataPrefs.getLong("lastGridDownload", 0L);
            String gridUrl = FunNetworks.buildGridUrl(time, newsTimestamp, useApps2, activity, showGridOnSuccess, false, additionalParams);
            StringBuilder logLine = new StringBuilder("grid url = ");
            logLine.append(gridUrl);
            try {
                logLine = new StringBuilder("URL=");
                logLine.append(gridUrl);
                logLine = new StringBuilder("First attempt to get Grid with useApps2=");
                logLine.append(useApps2);
                logLine.append(" and postBody: ");
                logLine.append(postData);
                // Only this first request has a fallback. If it throws, the catch below decides
                // whether a second URL variant is tried.
                gridJson = RESTClient.requestJson(gridUrl, postData, false, FunNetworks.getUserAgent(), lastServerResponse, false);
                // After a successful apps2 request, a separate thread checks the ping URL. The
                // current run keeps useApps2 true whatever the ping returns.
                if(useApps2) {
                    Thread pingCheck = new Thread() {

                        @Override
                        public final void run() {
                            try {
                                // Only an exact "v1" response text turns the stored apps2 flag off
                                // for later downloads. Any exception, including a null response,
                                // is printed and ignored.
                                if (RESTClient.requestText(FunNetworks.buildPingUrl(activity), null, false, FunNetworks.getUserAgent()).equals("v1")) {
                                    FunNetworks.setUseApps2(activity, false);
                                }
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    pingCheck.start();
                }
            } catch (Exception firstAttemptError) {
                // If the first attempt already used apps2, there is no alternative left, so a bare
                // Exception goes to the outer catch and gridJson stays null.
                if (useApps2) {
                    throw new Exception();
                }
                // The fallback always uses the apps2 variant. If it succeeds, the stored flag and
                // the local useApps2 both switch to true, so the values parsed below are resolved
                // for that variant.
                String retryUrl = FunNetworks.buildGridUrl(time, newsTimestamp, true, activity, showGridOnSuccess, false, additionalParams);
                logLine = new StringBuilder("Second attempt to get Grid with explicit useApps2=true and postBody: ");
                logLine.append(postData);
                gridJson = RESTClient.requestJson(retryUrl, postData, false, FunNetworks.getUserAgent(), lastServerResponse, false);
                FunNetworks.setUseApps2(activity, true);
                useApps2 = true;
            }
            // Both writes are only staged on gridEditor and take effect with the single commit
            // further below.
            gridEditor.putBoolean("utHold", false);
            gridEditor.putLong("ut", 0L);
        } catch (Exception gridDownloadError) {
            gridDownloadError.getMessage();
            gridEditor.putBoolean("utHold", true);
        }

        // installedApps collects the installed friend ids as "ia=id1,id2,". reportInstalledApps
        // becomes true as soon as any item's "ia" flag disagrees with the device.
        boolean result = false;
        String installedApps = "ia=";
        boolean reportInstalledApps = false;

        try{
            // With no response, the activity is told about the failure if it implements
            // NewsReportingClient. result is set to true before the throw so that the caller
            // retries, and the throw leads to the error callback; the finally block still runs.
            if (gridJson == null) {

                if(activity instanceof SoftNewsManager.NewsReportingClient){
                    ((SoftNewsManager.NewsReportingClient)activity).getReport().gridDownloadFailed(isWifiConnection, lastServerResponse);
                }
                result = true;
                throw new Exception("Grid could not be downloaded from GAE!");
            }

            // Every write and removal from here on goes to gridEditor and stays invisible to other
            // prefs readers until the commit near the end.
            for (String p : gridPutStringParams) {
                putString(gridEditor, useApps2, gridJson, p);
            }

            for (String p : gridPutStringParamsApps) {
                putString(gridEditor, useApps2, gridJson, p, true);
            }

            for (String p : gridPutStringContainsRemoveParams) {
                putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, gridJson, p);
            }

            for (String p : gridPutStringContainsRemoveParamsApps2) {
                putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, gridJson, p, true);
            }

            // The URL is stored under a key that includes the version code, for example
            // "updateUrl42" when Util.getVersionCode returns 42. getUpdateUrl reads that same key,
            // so a stored URL is only seen by the same app version.
            putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, gridJson, "updateUrl", "updateUrl" + Util.getVersionCode(activity), true);
            // The three update fields are kept only as a complete set. If any one of them is
            // missing, all three stored values are removed.
            if (gridJson.has("updateTitle") && gridJson.has("updateAction") && gridJson.has("updateIcon")) {
                gridEditor.putString("updateTitle", gridJson.getString("updateTitle"));
                gridEditor.putString("updateAction", gridJson.getString("updateAction"));
                gridEditor.putString("updateIcon", gridJson.getString("updateIcon"));
            } else {
                if (gridDataPrefs.contains("updateTitle")) {
                    gridEditor.remove("updateTitle");
                }
                if (gridDataPrefs.contains("updateAction")) {
                    gridEditor.remove("updateAction");
                }
                if (gridDataPrefs.contains("updateIcon")) {
                    gridEditor.remove("updateIcon");
                }
            }
            {
                // When "ga" is present, each of its four keys is copied or removed on its own.
                // When "ga" is absent, all four are removed. A "ga" value that is not an object
                // throws and skips the commit.
                if (gridJson.has("ga")) {
                    JSONObject gaJSON = gridJson.getJSONObject("ga");
                    putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, gaJSON, "sampled");
                    putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, gaJSON, "trackAll");
                    putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, gaJSON, "experimentId");
                    putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, gaJSON, "splitIndex");
                } else {
                    if (gridDataPrefs.contains("sampled")) {
                        gridEditor.remove("sampled");
                    }
                    if (gridDataPrefs.contains("trackAll")) {
                        gridEditor.remove("trackAll");
                    }
                    if (gridDataPrefs.contains("experimentId")) {
                        gridEditor.remove("experimentId");
                    }
                    if (gridDataPrefs.contains("splitIndex")) {
                        gridEditor.remove("splitIndex");
                    }
                }
            }

            // The response's news replaces the stored news only when its timestamp is larger, or
            // in devel mode. For example, stored 100 and received 120 applies it, while received
            // 100 keeps every stored news field unchanged.
            if (gridJson.has("news")) {
                JSONObject newsJSON = gridJson.getJSONObject("news");
                StringBuilder newsLog = new StringBuilder();
                newsLog.append("Got news JSON: ");
                newsLog.append(newsJSON.toString());
                long ts = gridDataPrefs.getLong("timestamp", 0L);
                if (ts < newsJSON.getLong("timestamp") || isDevel) {
                    putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, newsJSON, "fullScreenNewsHtmlUrl", true);
                    putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, newsJSON, "newsId", true);
                    putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, newsJSON, "closeUrl", true);
                    putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, newsJSON, "appId");
                    putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, newsJSON, "url", true);
                    putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, newsJSON, "videoUrl", true);
                    putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, newsJSON, "impUrl", true);

                    // A missing or unreadable "requiredConnectivity" is stored as "none" instead
                    // of being removed.
                    try {
                        gridEditor.putString("requiredConnectivity", newsJSON.getString("requiredConnectivity"));
                    } catch (Exception ex) {
                        gridEditor.putString("requiredConnectivity", "none");
                    }
                    // The stored timestamp is what the next request sends through buildGridUrl in
                    // non-devel mode. Resetting "shown" marks the new news as not yet displayed.
                    gridEditor.putLong("timestamp", newsJSON.getLong("timestamp"));
                    gridEditor.putBoolean("shown", false);
                    gridEditor.putLong("newsDownloaded", System.currentTimeMillis());
                }
            }

            // The array is serialized to text because that text is also stored as the "gridData"
            // file further below, which setupGrid loads on its next run.
            String appGroupsData = RESTClient.optJsonArray(gridJson, "appGroups").toString();
            JSONArray appGroups = new JSONArray(appGroupsData);
            String buttonUrl = null;
            // Each group and each item has its own try, so a malformed entry is skipped while the
            // others are still processed.
            for (int i = 0; i < appGroups.length(); i++) {
                try {
                    JSONArray appGroupItems = RESTClient.optJsonArray(appGroups.getJSONObject(i), "appGroupItems");
                    for (int j = 0; j < appGroupItems.length(); j++) {
                        try {
                            JSONObject appItem = appGroupItems.getJSONObject(j);
                            String friendId = appItem.getString("friendId");
                            // the own app's button wins, otherwise the first one found
                            if (activity.getPackageName().equals(friendId)) {
                                // Every "60.png" in the URL is replaced with the grid_button_size
                                // resource plus ".png". For example, a size of 96 turns
                                // ".../btn60.png" into ".../btn96.png".
                                buttonUrl = FunNetworks.resolveUrl(appItem.getString("gridButtonUrl").replace("60.png", activity.getString(R.string.grid_button_size) + ".png"), useApps2);
                            } else if (buttonUrl == null) {
                                buttonUrl = FunNetworks.resolveUrl(appItem.getString("gridButtonUrl").replace("60.png", activity.getString(R.string.grid_button_size) + ".png"), useApps2);
                            }

                            // report when the backend's installed state differs from the device
                            if (Util.isAppInstalled(activity, friendId)) {
                                installedApps = installedApps + friendId + ",";
                                if (appItem.has("ia") && !appItem.getString("ia").equals("1")) {
                                    reportInstalledApps = true;
                                }
                            } else if (appItem.has("ia") && !appItem.getString("ia").equals("0")) {
                                reportInstalledApps = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(buttonUrl != null){
                if(buttonUrl.equals("http://")){
                    urlList.clear();
                } else {
                    urlList.add(buttonUrl);
                }
            }
            // Not removed when absent, so the previously stored list stays in place and is what
            // setupAdProviders passes on in the finally block.
            if(gridJson.has("adProviderPriority")){
                JSONArray providerArray = RESTClient.optJsonArray(gridJson, "adProviderPriority");
                gridEditor.putString("adProviderPriority", providerArray.toString());
            }
            if(gridJson.has("videoAdProviders")){
                JSONArray videoProviderArray = RESTClient.optJsonArray(gridJson, "videoAdProviders");
                gridEditor.putString("videoAdProviders", videoProviderArray.toString());
            }
            if (gridJson.has("useAppCircle")) {
                gridEditor.putBoolean("useAppCircle", gridJson.getBoolean("useAppCircle"));
            } else if (gridDataPrefs.contains("useAppCircle")) {
                gridEditor.remove("useAppCircle");
            }
            // The hash covers the packs text plus the integrity salt. When the key is absent, only
            // the packs are removed; the stale hash does not matter because isGridIntegrityOK
            // checks the hash only while packs are stored.
            if (gridJson.has("iapuPacks")) {
                String iapuPacks = RESTClient.optJsonArray(gridJson, "iapuPacks").toString();
                String iapuPacksHash = Util.calculateHash(iapuPacks + Util.getIntegritySalt(activity, false));
                gridEditor.putString("iapuPacks", iapuPacks);
                gridEditor.putString("iapuPacksH", iapuPacksHash);
            } else if (gridDataPrefs.contains("iapuPacks")) {
                gridEditor.remove("iapuPacks");
            }
            // Kept in its own try, so a malformed value here does not abort the rest of the parse.
            // Like the ad provider lists, it is not removed when absent.
            if (gridJson.has("songsStores")) {
                try {
                    gridEditor.putString("songsStores", RESTClient.optJsonArray(gridJson, "songsStores").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A failure partway through keeps the writes already staged and skips the remaining
            // inventory keys. A missing "dlBaseUrl" or "addOnNumberLimit" skips all of them, while
            // the rest of the response is still processed.
            if (gridJson.has("storeInventory")) {
                try {
                    JSONObject storeInventory = gridJson.getJSONObject("storeInventory");
                    gridEditor.putString("dlBaseUrl", storeInventory.getString("dlBaseUrl"));
                    gridEditor.putInt("addonLimit", storeInventory.getInt("addOnNumberLimit"));
                    if (storeInventory.has("withdrawnAddOnIds")) {
                        gridEditor.putString("addonWithdrawnList", RESTClient.optJsonArray(storeInventory, "withdrawnAddOnIds").toString());
                    }
                    if (storeInventory.has("additionalBackgrounds")) {
                        gridEditor.putString("additionalBackgrounds", RESTClient.optJsonArray(storeInventory, "additionalBackgrounds").toString());
                    }
                    if (storeInventory.has("balanceAndStock")) {
                        gridEditor.putString("balanceAndStock", storeInventory.getJSONObject("balanceAndStock").toString());
                    }
                    if (storeInventory.has("categories")) {
                        gridEditor.putString("grid.addOnCategoryList", RESTClient.optJsonArray(storeInventory, "categories").toString());
                    }
                    // These files are written at once, not through the editor, so they are already
                    // updated if a later step throws before the commit.
                    if (storeInventory.has("addOns")) {
                        String addOns = RESTClient.optJsonArray(storeInventory, "addOns").toString();
                        String addOnsHash = Util.calculateHash(addOns + Util.getIntegritySalt(activity, false));
                        Util.storeData(activity, "grid.addOnList", addOns);
                        Util.storeData(activity, "grid.addOnListH", addOnsHash);
                    }
                    if (storeInventory.has("showCategories")) {
                        gridEditor.putBoolean("storeInventory.showCategories", storeInventory.getBoolean("showCategories"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Each array key below is written when present and removed when absent. Keys outside
            // "ext" are untouched when the whole "ext" object is missing.
            if (gridJson.has("ext")) {
                JSONObject extJSON = gridJson.getJSONObject("ext");
                putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, extJSON, "infoBuyUrl", true);
                if (extJSON.has("promoVideos")) {
                    gridEditor.putString("promoVideos", RESTClient.optJsonArray(extJSON, "promoVideos").toString());
                } else if (gridDataPrefs.contains("promoVideos")) {
                    gridEditor.remove("promoVideos");
                }
                if (extJSON.has("externalGames")) {
                    gridEditor.putString("externalGames", RESTClient.optJsonArray(extJSON, "externalGames").toString());
                } else if (gridDataPrefs.contains("externalGames")) {
                    gridEditor.remove("externalGames");
                }
                if (extJSON.has("puzzlesPacks")) {
                    gridEditor.putString("puzzlesPacks", RESTClient.optJsonArray(extJSON, "puzzlesPacks").toString());
                } else if (gridDataPrefs.contains("puzzlesPacks")) {
                    gridEditor.remove("puzzlesPacks");
                }
                if (extJSON.has("bundleSpecialOffers")) {
                    gridEditor.putString("bundleSpecialOffers", RESTClient.optJsonArray(extJSON, "bundleSpecialOffers").toString());
                } else if (gridDataPrefs.contains("bundleSpecialOffers")) {
                    gridEditor.remove("bundleSpecialOffers");
                }
                if (extJSON.has("climberPrices")) {
                    gridEditor.putString("climberPrices", RESTClient.optJsonArray(extJSON, "climberPrices").toString());
                } else if (gridDataPrefs.contains("climberPrices")) {
                    gridEditor.remove("climberPrices");
                }
                if (extJSON.has("packsOnSale")) {
                    gridEditor.putString("packsOnSale", RESTClient.optJsonArray(extJSON, "packsOnSale").toString());
                } else if (gridDataPrefs.contains("packsOnSale")) {
                    gridEditor.remove("packsOnSale");
                }
                if (extJSON.has("bundleOffers")) {
                    gridEditor.putString("bundleOffers", RESTClient.optJsonArray(extJSON, "bundleOffers").toString());
                } else if (gridDataPrefs.contains("bundleOffers")) {
                    gridEditor.remove("bundleOffers");
                }
                if (extJSON.has("specialOffers")) {
                    gridEditor.putString("specialOffers", RESTClient.optJsonArray(extJSON, "specialOffers").toString());
                } else if (gridDataPrefs.contains("specialOffers")) {
                    gridEditor.remove("specialOffers");
                }
                if (extJSON.has("jigtyUrl")) {
                    gridEditor.putString("jigtyUrl", RESTClient.optJsonArray(extJSON, "jigtyUrl").toString());
                } else if (gridDataPrefs.contains("jigtyUrl")) {
                    gridEditor.remove("jigtyUrl");
                }
                putStringContainsRemove(gridDataPrefs, gridEditor, useApps2, extJSON, "puzzlesDownloadBaseUrl", true);
            }
            // The key is removed when the response lacks it, while sharingPromoText below keeps
            // its old value in that case.
            if (gridJson.has("rewardTargetGames")) {
                gridEditor.putString("rewardTargetGames", RESTClient.optJsonArray(gridJson, "rewardTargetGames").toString());
            } else if (gridDataPrefs.contains("rewardTargetGames")) {
                gridEditor.remove("rewardTargetGames");
            }
            // Read back by getPromoSharingText, which expects an array of objects that have "name"
            // and a "list" of id/text entries.
            if (gridJson.has("sharingPromoText")) {
                gridEditor.putString("sharingPromoText", RESTClient.optJsonArray(gridJson, "sharingPromoText").toString());
            }
            // Like the add-on files, this file is written before the commit, so it may hold new
            // data even when the prefs commit never happens.
            Util.storeData(activity, "gridData", appGroupsData);
            gridEditor.putInt("gridDataVersion", Util.getVersionCode(activity));
            gridEditor.putBoolean("lastConnectivityWasWifi", Util.isWifiConnected(activity));
            gridEditor.putLong("lastGridDownload", System.currentTimeMillis());
            if (gridJson.has("videoLists")) {
                try {
                    Util.storeData(activity, "videoLists", gridJson.getString("videoLists"));
                    gridEditor.putLong("prefs_vgTs", System.currentTimeMillis());
                } catch (IOException e) {
                    // storing the video list failed, the timestamp stays as it was
                }
            }
            StringBuilder videoListLog = new StringBuilder("vgl: has video gallery list = ");
            videoListLog.append(gridJson.has("videoLists"));
            long videoListTimestamp = activity.getSharedPreferences("prefs", 0).getLong("prefs_vgTs", 0L);
            videoListLog = new StringBuilder("vgl: vgTs = ");
            videoListLog.append(videoListTimestamp);
            // The five sharing lists and the texture URL are removed when absent. The info URLs
            // and the three boolean flags below are kept when absent.
            if (gridJson.has("androidImageShare")) {
                gridEditor.putString("androidImageShare", gridJson.getString("androidImageShare"));
            } else if (gridDataPrefs.contains("androidImageShare")) {
                gridEditor.remove("androidImageShare");
            }
            if (gridJson.has("androidVideoShare")) {
                gridEditor.putString("androidVideoShare", gridJson.getString("androidVideoShare"));
            } else if (gridDataPrefs.contains("androidVideoShare")) {
                gridEditor.remove("androidVideoShare");
            }
            if (gridJson.has("androidVideoSend")) {
                gridEditor.putString("androidVideoSend", gridJson.getString("androidVideoSend"));
            } else if (gridDataPrefs.contains("androidVideoSend")) {
                gridEditor.remove("androidVideoSend");
            }
            if (gridJson.has("androidLinkShare")) {
                gridEditor.putString("androidLinkShare", gridJson.getString("androidLinkShare"));
            } else if (gridDataPrefs.contains("androidLinkShare")) {
                gridEditor.remove("androidLinkShare");
            }
            if (gridJson.has("androidInviteShare")) {
                gridEditor.putString("androidInviteShare", gridJson.getString("androidInviteShare"));
            } else if (gridDataPrefs.contains("androidInviteShare")) {
                gridEditor.remove("androidInviteShare");
            }
            if (gridJson.has("tissueBackgroundUrl")) {
                gridEditor.putString("tissueBackgroundUrl", gridJson.getString("tissueBackgroundUrl"));
            } else if (gridDataPrefs.contains("tissueBackgroundUrl")) {
                gridEditor.remove("tissueBackgroundUrl");
            }
            if (gridJson.has("infoShopUrl")) {
                gridEditor.putString("infoShopUrl", gridJson.getString("infoShopUrl"));
            }
            if (gridJson.has("infoWebsiteUrl")) {
                gridEditor.putString("infoWebsiteUrl", gridJson.getString("infoWebsiteUrl"));
            }
            if (gridJson.has("ageScreen")) {
                gridEditor.putBoolean("ageScreen", gridJson.getBoolean("ageScreen"));
            }
            if (gridJson.has("asrEnabled")) {
                gridEditor.putBoolean("asrEnabled", gridJson.getBoolean("asrEnabled"));
            }
            if (gridJson.has("adsAgeGateOptIn")) {
                gridEditor.putBoolean("adsAgeGateOptIn", gridJson.getBoolean("adsAgeGateOptIn"));
            }
            // An older copy of the full response may sit in prefs; it is removed there because the
            // response is now kept in the "jsonResponse" data file instead.
            if (gridDataPrefs.contains("jsonResponse")) {
                gridEditor.remove("jsonResponse");
            }
            Util.storeData(activity, "jsonResponse", gridJson.toString());
            // The one synchronous write of everything staged above. Any throw before this point
            // discards all staged preference changes.
            gridEditor.commit();
            // Runs after the commit, so a detected id change only triggers a repeat download and
            // does not undo the data just stored.
            result = handleUDIDchange(activity, gridJson);

            // Written to the separate "prefs_wheel" file, and only when both rewards are present.
            // A response with just one of them leaves both stored values as they were.
            if (gridJson.has("wheelRewardNormal") && gridJson.has("wheelRewardPush")) {
                android.content.SharedPreferences.Editor wheelEditor = activity.getSharedPreferences("prefs_wheel", 0).edit();
                wheelEditor.putString("wheelRewardNormal", gridJson.getString("wheelRewardNormal"));
                wheelEditor.putString("wheelRewardPush", gridJson.getString("wheelRewardPush"));
                wheelEditor.commit();
            }
            // Cleared before the callbacks are posted, so code they run sees isDownloading() as
            // false.
            isDownloading = false;
            if (onGridDownloadedCallback != null) {
                final boolean firstInstall = gridJson.optBoolean("firstInstall");
                if (activity instanceof Activity) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            // Runs on the UI thread just before onGridDownloaded, so the callback
                            // already sees the badge cleared when the stored badge timestamp
                            // matches the shown one.
                            SharedPreferences badgePrefs = activity.getSharedPreferences("prefs", 0);
                            String badgeTimestamp = badgePrefs.getString("videoGalleryBadgeTimestamp", "");
                            String badgeShownTimestamp = badgePrefs.getString("videoGalleryBadgeShownTimestamp", "");
                            // the current badge was already shown
                            if (!badgeShownTimestamp.equals("") && badgeShownTimestamp.equals(badgeTimestamp)) {
                                badgePrefs.edit().putString("videoGalleryBadge", "").commit();
                            }
                            onGridDownloadedCallback.onGridDownloaded(firstInstall, showGridOnSuccess);
                        }
                    });
                }
            }
            for (String url : urlList) {
                if (Util.getCachedFile(activity, new URL(url)) == null && Util.downloadToCache(activity, new URL(url)) == null) {
                    Util.downloadToCache(activity, new URL(url));
                }
            }
            // Posted from this same thread after the onGridDownloaded runnable, so the UI thread
            // runs init after that callback.
            if (activity instanceof Activity) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        GridManager.init(gridSoftViewHelper);
                    }
                });
            }
        }
        catch (Exception gridParseError) {
            // Reached for the missing-grid case and for any parse failure. result keeps whatever
            // it held at that point.
            gridParseError.getMessage();
            if(onGridErrorCallback != null && activity instanceof Activity) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public final void run() {
                        onGridErrorCallback.onGridError(gridParseError.getMessage());
                    }
                });
            }
        }finally{
            // Runs after success and after every failure: the grid button is shown, and both
            // provider callbacks are set up from whatever lists are stored now, new or previous.
            isDownloading = false;
            if(gridSetup != null) {
                gridSetup.showGridButton();
            }
            setupAdProviders(adProvidersCallback, activity, true);
            setupVideoAdProviders(videoAdProvidersCallback, activity, true);
        }

        // The report runs outside the try, after the finally block, and only when some item's "ia"
        // flag disagreed with the device.
        if (reportInstalledApps) {
            // Trims the trailing comma, for example "ia=a.b,c.d," becomes "ia=a.b,c.d". A bare
            // "ia=" is left as it is.
            if (!installedApps.equals("ia=")) {
                installedApps = installedApps.substring(0, installedApps.length() - 1);
            }
            try {
                // substring(3) strips the "ia=" prefix for the URL, while the full "ia=..." string
                // is sent as the body. With no installed friends, the URL gets an empty list.
                String reportUrl = FunNetworks.buildReportIaUrl(useApps2, installedApps.substring(3));
                StringBuilder reportLog = new StringBuilder("IA report URL: ");
                reportLog.append(reportUrl);
                String reportResponse = RESTClient.requestText(reportUrl, installedApps, false, FunNetworks.getUserAgent());
                reportLog = new StringBuilder("Reported ");
                reportLog.append(installedApps);
                reportLog.append(" and got response: ");
                reportLog.append(reportResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Only the presence of "generatedUdid" matters here, not its value. The cached ids and the two
     * id files are cleared before Util.getUniqueUserID runs, so the new id is built without them.
     */
    private static boolean handleUDIDchange(Context context, JSONObject response) {
        if (response.has("generatedUdid")) {
            Util.clearCachedDIDs();
            if (Util.isExternalStorageAvailable()) {
                // The files are deleted only when external storage is available. Otherwise they
                // stay in place while FunNetworks still receives the recomputed id.
                File baseDir = new File(Environment.getExternalStorageDirectory(), "Android");
                File uidFile = new File(baseDir, ".uid");
                File udidFile = new File(baseDir, ".udid");
                uidFile.delete();
                udidFile.delete();
            }
            FunNetworks.setUDID(Util.getUniqueUserID(context));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Overloads store under the JSON key itself. The boolean overload passes it on as resolve,
     * which means "resolve the URL".
     */
    private static boolean putString(android.content.SharedPreferences.Editor editor, boolean useApps2, JSONObject json, String key) {
        return putString(editor, useApps2, json, key, key, false);
    }


    private static boolean putString(android.content.SharedPreferences.Editor editor, boolean useApps2, JSONObject json, String key, boolean resolve) {
        return putString(editor, useApps2, json, key, key, resolve);
    }

    /**
     * key names the JSON field and targetKey the preference key, which lets the update URL be
     * stored under its versioned name. Returns true only when the field exists and its value was
     * staged; a JSONException is printed and gives false.
     */
    private static boolean putString(android.content.SharedPreferences.Editor editor, boolean useApps2, JSONObject json, String key, String targetKey, boolean resolve) {
        boolean hasKey = false;
        boolean hasValue = json.has(key);
        try {
            if (hasValue) {
                if (resolve) {
                    editor.putString(targetKey, FunNetworks.resolveUrl(json.getString(key), useApps2));
                } else {
                    editor.putString(targetKey, json.getString(key));
                }
                hasKey = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hasKey;
    }

    private static void putStringContainsRemove(SharedPreferences gridPrefs, android.content.SharedPreferences.Editor editor, boolean useApps2, JSONObject json, String key) {
        putStringContainsRemove(gridPrefs, editor, useApps2, json, key, key, false);
    }


    private static void putStringContainsRemove(SharedPreferences gridPrefs, android.content.SharedPreferences.Editor editor, boolean useApps2, JSONObject json, String key, boolean resolve) {
        putStringContainsRemove(gridPrefs, editor, useApps2, json, key, key, resolve);
    }


    /**
     * Removal happens only when nothing was staged and the key exists in the committed prefs, so
     * an absent key never causes a useless removal.
     */
    private static void putStringContainsRemove(SharedPreferences gridPrefs, android.content.SharedPreferences.Editor editor, boolean useApps2, JSONObject json, String key, String targetKey, boolean resolve) {
        if (!putString(editor, useApps2, json, key, targetKey, resolve)) {
            if (gridPrefs.contains(targetKey)) {
                editor.remove(targetKey);
            }
        }
    }

    /**
     * With save false it only reads: it is true when at least GRID_SHOW_INTERVAL_MILLIS has passed
     * since "gridShownTimestamp", which is always the case when nothing has been saved. Shown 10
     * hours ago means 36000000 < 64800000, so it returns false. With save true it records the
     * current time and returns false.
     */
    public static boolean showFreeGridAtStartup(Context context, boolean save) {
        SharedPreferences settings = context.getSharedPreferences("prefs", 0);
        boolean showOnStartup = false;
        if (!save) {
            long lastShowTime = settings.getLong("gridShownTimestamp", 0L);
            if ((System.currentTimeMillis() - lastShowTime) >= GRID_SHOW_INTERVAL_MILLIS) {
                showOnStartup = true;
            }
        } else {
            android.content.SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putLong("gridShownTimestamp", System.currentTimeMillis());
            settingsEditor.commit();
        }
        return showOnStartup;
    }

    /**
     * Recomputes each salted hash and compares it with the stored one. Stored data that is missing
     * its hash or has a different hash fails the check, while data that was never stored passes.
     */
    public boolean isGridIntegrityOK() {
        boolean isOK = true;
        SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
        String iapu = prefs.getString("iapuPacks", null);
        String iapuHash = prefs.getString("iapuPacksH", null);
        if (iapu != null && (iapuHash == null || !Util.calculateHash(iapu + Util.getIntegritySalt(activity, false)).equals(iapuHash))) {
            isOK = false;
        }

        // The names do not match the content: publickGroups receives the stored add-on list and
        // appGroups its hash.
        String appGroups = null;
        String publickGroups = null;
        try {
            publickGroups = Util.loadData(activity, "grid.addOnList");
            appGroups = Util.loadData(activity, "grid.addOnListH");
        } catch (IOException e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e);
        }
        // If loading the list throws, both values stay null and the check passes. If only the hash
        // fails to load, the list is non-null and the check fails.
        if ((publickGroups != null) && (!(appGroups != null) || !(Util.calculateHash(publickGroups + Util.getIntegritySalt(activity, false)).equals(appGroups)))) {
                isOK = false;
        }
        return isOK;
    }

    public OnGridReadyCallback getOnGridReadyCallback() {
        return onGridReadyCallback;
    }

    public void setOnGridReadyCallback(OnGridReadyCallback onGridReadyCallback) {
        this.onGridReadyCallback = onGridReadyCallback;
    }

    public void setOnVideoGalleryReadyCallback(OnVideoGalleryReadyCallback onVideoGalleryReadyCallback) {
        this.onVideoGalleryReadyCallback = onVideoGalleryReadyCallback;
    }

    /**
     * The worker thread reads this field at each downloadGridData call, so it should be set before
     * setupGrid to cover the first attempt.
     */
    public void setOnGridDownloadedCallback(OnGridDownloadedCallback onGridDownloadedCallback) {
        this.onGridDownloadedCallback = onGridDownloadedCallback;
    }

    public void setOnGridErrorCallback(OnGridErrorCallback onGridErrorCallback) {
        this.onGridErrorCallback = onGridErrorCallback;
    }

    public GridSetup getGridSetup() {
        return gridSetup;
    }

    public VideoGallery getVideoGallery() {
        return videoGallery;
    }

    /**
     * The flag is volatile, so callers on the UI thread see the worker thread's latest write.
     */
    public static boolean isDownloading() {
        return isDownloading;
    }
    public String getUpdateUrl(boolean clearOnGet) {
        return getUpdateUrl(activity, clearOnGet);
    }


    /**
     * Returns null when no URL is stored for the current version code. With clearOnGet, the value
     * read is still returned after the key is removed, and the editor is committed even when there
     * was nothing to remove.
     */
    public static String getUpdateUrl(Context context, boolean clearOnGet) {
        String key = (new StringBuilder()).append("updateUrl").append(Util.getVersionCode(context)).toString();
        SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
        String tmpUpdateUrl = prefs.getString(key, null);
        if (clearOnGet) {
            android.content.SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs.contains(key)) {
                prefs_editor.remove(key);
            }
            prefs_editor.commit();
        }
        return tmpUpdateUrl;
    }

    /**
     * The three update values exist only as a complete set, so these getters return null or
     * non-null together after a download.
     */
    public static String getUpdateTitle(Context context) {
        return context.getSharedPreferences("prefs", 0).getString("updateTitle", null);
    }

    public static String getUpdateAction(Context context) {
        return context.getSharedPreferences("prefs", 0).getString("updateAction", null);
    }

    public static String getUpdateIcon(Context context) {
            return context.getSharedPreferences("prefs", 0).getString("updateIcon", null);
    }

    /**
     * Both URLs were resolved before they were stored and are removed when a response lacks them,
     * so the result is null until a response provides one.
     */
    public static String getGridHtmlUrl(Context context) {
            return context.getSharedPreferences("prefs", 0).getString("gridHtmlUrl", null);
    }

    public static String getShopHtmlUrl(Context context) {
            return context.getSharedPreferences("prefs", 0).getString("buttonShopUrl", null);
    }

    /**
     * Looks up the promo by "name" and then its entry by "id", with fallbacks. A missing id
     * retries the same promo with id "default". A missing "default" id retries promo "default"
     * with the remembered oldId. A missing promo retries promo "default" with the same id. Each
     * retry makes the promo name or the id "default", so the recursion ends.
     */
    public static String getPromoSharingText(Activity activity, String promoName, String id, Object... args) {
        SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
        String tmpPromoText = " ";
        try {
            // Any exception, such as malformed stored JSON, lands in the catch and yields a single
            // space.
            JSONArray jsonArray = new JSONArray(prefs.getString("sharingPromoText", null));
            JSONObject jsonPromo = RESTClient.findJsonObject(jsonArray, "name", promoName);
            if (jsonPromo != null) {
                JSONArray jsonPromoIds = RESTClient.optJsonArray(jsonPromo, "list");
                JSONObject jsonPromoId = RESTClient.findJsonObject(jsonPromoIds, "id", id);
                if (jsonPromoId != null) {
                    String text = jsonPromoId.getString("text");
                    // Called with no extra arguments, Java passes an empty array rather than null,
                    // so the check below returns the text with its placeholders intact. Example:
                    // "Play %s with %s" splits into three parts, giving two placeholders, so
                    // exactly two arguments are formatted into it.
                    if (text.contains("%s") && args != null) {
                        if (args == null || args.length <= 0) {
                            return text;
                        }
                        // placeholder count must match the arguments
                        if (text.split("%s", -1).length - 1 != args.length) {
                            return tmpPromoText;
                        }
                        // String.format also interprets any other % sequence in the text, and a
                        // sequence it cannot handle throws into the catch, which returns " ".
                        tmpPromoText = String.format(text, args);
                        return tmpPromoText;
                    }
                    tmpPromoText = text;
                } else if (!id.equals("default")) {
                    oldId = id;
                    tmpPromoText = getPromoSharingText(activity, promoName, "default", args);
                    return tmpPromoText;
                }else if (!oldId.equals("default") && !promoName.equals("default")) {
                    tmpPromoText = getPromoSharingText(activity, "default", oldId, args);
                    return tmpPromoText;
                }
            } else if (!promoName.equals("default")) {
                tmpPromoText = getPromoSharingText(activity, "default", id, args);
                return tmpPromoText;
            }
        } catch (Exception e) {
            tmpPromoText = " ";
        }
        return tmpPromoText;
    }


}

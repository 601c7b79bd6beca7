/*
 * Builds the query URLs an Android app sends to its backend REST endpoints by appending device,
 * screen, CPU, locale and preference data to base addresses. Static fields hold session state that
 * the setters fill, such as the device id, version, package name, grid and ping prefixes and the
 * flags; the builders read that state, so those setters must run first. updateStats caches screen
 * metrics once and refreshes Play store availability, CPU data and the advertising id on each
 * call, and each builder calls it before reading them. Hosts are rewritten by resolveUrl: a marker
 * file on external storage switches to the devel host, and otherwise an apps2 flag switches to the
 * apps2 host. The class also passes link-open requests to registered listeners and reads a few
 * SharedPreferences values.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.ffmpeg.JFFMPEG;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppView;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.UserIdConverter;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.misc.Misc;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FunNetworks {

    public static final String className = FunNetworks.class.getName();

    /**
     * Keeps track of the build type
     */
    private static String build = "free";

    /**
     * Keeps track of video sharing gallery support
     */
    private static boolean videoSharingGallery = false;

    /**
     * Keeps track of whether in app purchases have been used at least once
     */
    private static boolean iapu = false;

    /**
     * Keeps track of the child mode
     */
    private static boolean childMode = false;

    /**
     * Keeps track of the offers
     */
    private static boolean offers = false;

    /**
     * Keeps track of front camera information
     */
    private static Boolean frontCamera = null;

    /**
     * CPU family and CPU feature flags
     */
    private static int cpuFamily = -1;
    /**
     * Stays -1 until updateStats succeeds; only bit 0 is sent, so an unset value reports 1 (-1 & 1
     * == 1) while cpuFamily reports -1.
     */
    private static int cpuFeatures = -1;

    /**
     * Keeps track of user agent
     */
    private static String userAgent;

    /**
     * Keeps track of UDID
     */
    private static String udid;
    /**
     * Keeps track if the uid parameter is sent instead of udid
     */
    private static boolean useUid;
    /**
     * Keeps track of advertising ID
     */
    private static String advertisingId;

    /**
     * Keeps track of app version
     */
    private static String version;

    /**
     * Grid URL prefix
     */
    private static String gridUrl;

    /**
     * URL for assetresources
     */
    private static String assetsUrlServicePrefix;

    /**
     * URL for ping
     */
    private static String pingUrlPrefix;

    /**
     * Keeps track of package name
     */
    private static String packageName;

    /**
     * Screen metrics
     */
    private static DisplayMetrics displayMetrics;

    /**
     * Shorter and longer side of the screen in pixels
     */
    private static int screenShortSide;
    /**
     * Both sides stay 0 until the first updateStats, and they are not swapped on rotation because
     * the metrics are read only once.
     */
    private static int screenLongSide;

    private static boolean googlePlayAvailable;

    /**
     * When a listener is null, the matching open call does nothing.
     */
    private static OpenItemThroughLinkInterface openItemThroughLinkListener;
    private static OpenTalkingAppLinkInterface openTalkingAppLinkListener;

    // Toy names
    public static final String[] toyNames = { "Tom", "Angela", "Ginger" };

    /**
     * Constructs query for rest services
     * 
     * @param lastUpdate
     *            time in ms of the last update
     * @return complete URI
     */
    public static String buildGridUrl(long lastUpdate, long newsTs, boolean apps2,
            Activity activity, boolean includeRp, boolean useExt, String pid) {
        // The grid query always carries the id parameter and never requests compression; the pid
        // is appended only when it is non-null.
        return resolveUrl(gridUrl, apps2)
                + buildCommonQueryWithPid(lastUpdate, newsTs, activity, includeRp, false, true, pid);
    }

    /**
     * Constructs query for ping service
     * 
     * @return complete URI
     */
    public static String buildPingUrl(Activity activity) {
        // The prefix must be set through setPingURLPrefix before this runs. The ping URL skips
        // resolveUrl, so only the devel host swap applies and the apps2 host is never used.
        String pingUrl = pingUrlPrefix;
        if (getDevelFile().exists()) {
            pingUrl = pingUrl.replace("apps.backend.example", "be.backend.example");
        }
        return pingUrl + buildCommonQuery(0, 0, activity, false, false, true);
    }

    /**
     * Constructs signed report URL.
     * 
     * @param apps2
     *            If we should use the apps2 api server
     * @param data
     *            Data included in the signature
     * 
     * @return complete URL
     */
    public static String buildReportIaUrl(boolean apps2, String data) {
        // The devel swap runs here and again inside resolveUrl; once it has run, the apps host
        // text is gone, so with the marker file present and apps2 true the host stays the devel
        // host.
        String reportIa = "http://apps.backend.example/rest/talkingFriends/v2/report-ia";
        if (getDevelFile().exists()) {
            reportIa = reportIa.replace("apps.backend.example", "be.backend.example");
        }
        // sig hashes udid, data and a constant suffix joined in that order, so the same data must
        // accompany this URL and any change to udid or data changes sig. Unlike the report
        // builder, udid is not URL-encoded here.
        return resolveUrl(reportIa, apps2) + (useUid ? "/?uid=" : "/?udid=") + udid + "&sig="
                + Util.calculateHash(udid + data + "YOUR_SIGNATURE_SALT");
    }

    /**
     * Constructs query for rating for app.
     * 
     * @param apps2
     *            If we should use the apps2 api server
     * @param stars
     *            Number of stars to rate
     * 
     * @return URL where GET request should be sent
     */
    public static String buildRateAppUrl(boolean apps2, int stars) {

        String rateForApp = "http://apps.backend.example/rest/talkingFriends/v1/rate-app/Android";
        if (getDevelFile().exists()) {
            rateForApp = rateForApp.replace("apps.backend.example", "be.backend.example");
        }
        // devel comes from the rate dialog's debug flag, not from the grid path or the marker
        // file.
        return resolveUrl(rateForApp, apps2) + "/?appId=" + packageName + "&v="
                + URLEncoder.encode(version) + "&lv=7.3" + (useUid ? "&uid=" : "&udid=")
                + udid + "&stars=" + stars + "&devel=" + RateThisAppView.debugMode;
    }

    /**
     * Creates Video Gallery Url
     * 
     * GET /{version}/videos/?appId={appId}&appVersion={appVersion}
     * &lv={version}&udid={udid}&platform=android&model={deviceModel}&os={os}&lc={locale
     * Language}&iapu={true/false}&vgTs={vgTimeStamp}
     */
    public static String buildVideoGalleryUrl(Context context, boolean apps2, long vgTs) {
        // make sure session data are loaded
        updateStats(context);

        // if we have a path in gridUrl let's extract it
        String path = FunNetworks.gridUrl.substring(FunNetworks.gridUrl.lastIndexOf("/") + 1);
        // i dont like hardcoded stuff but i dont have anything better
        boolean devel = path.contains("devel");
        // if there is no dash -> no store is defined
        String appStore = null;
        // The path is the last segment of gridUrl. For example, "Android-google" gives appStore
        // "google", "Android" has no dash and gives null, and any path containing "devel" gives
        // null and sets devel to true.
        if (path.contains("-") && !path.contains("devel")) {
            appStore = path.substring(path.lastIndexOf("-") + 1);
        }

        // This host is swapped here and then again by resolveUrl, so apps2 has no effect once the
        // marker file exists.
        String gallery = "http://apps.backend.example/rest/video-gallery/v1/videos";
        if (getDevelFile().exists()) {
            gallery = gallery.replace("apps.backend.example", "be.backend.example");
        }

        StringBuilder sb = new StringBuilder();
        // jb is true if an su binary exists at either system path. tzo is the raw offset in
        // seconds and ignores daylight saving, so UTC+1 gives 3600. ssf is the screenLayout size
        // bucket followed by densityDpi, which needs the displayMetrics that updateStats filled
        // above.
        sb.append(resolveUrl(gallery, apps2)).append("/?appId=").append(FunNetworks.packageName)
                .append("&appVersion=").append(URLEncoder.encode(FunNetworks.version)).append("&lv=7.3")
                .append(useUid ? "&uid=" : "&udid=").append(FunNetworks.udid)
                .append("&devel=").append(devel).append("&platform=android")
                .append((appStore != null) ? ("&appStore=" + appStore) : "")
                .append("&model=").append(URLEncoder.encode(Build.MODEL)).append("&os=")
                .append(URLEncoder.encode(Build.VERSION.RELEASE)).append("&lc=")
                .append(Locale.getDefault().getLanguage()).append("&iapu=")
                .append(FunNetworks.iapu ? "true" : "false").append("&vgTs=").append(vgTs)
                .append("&gplay=" + googlePlayAvailable).append("&cc=")
                .append(Locale.getDefault().getCountry()).append("&jb=")
                .append((new File("/system/bin/su").exists() || new File("/system/xbin/su")
                        .exists()) ? "true" : "false").append("&wifi=")
                .append(Util.isWifiConnected(context)).append("&cpu=").append(Util.getCpuInfo())
                .append(",").append(Util.getCpuDetails()).append(",").append(FunNetworks.cpuFamily)
                .append(",").append((FunNetworks.cpuFeatures & 1)).append("&w=")
                .append(FunNetworks.screenShortSide).append("&h=").append(FunNetworks.screenLongSide)
                .append("&cm=").append(FunNetworks.childMode)
                .append("&ssf=").append(context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK).append(",")
                .append(displayMetrics.densityDpi)
                .append("&agp=").append(isAgeGatePassed(context))
                .append("&tzo=").append(TimeZone.getDefault().getRawOffset() / 1000);

        return sb.toString();
    }

    /**
     * Creates URL for ping report
     * 
     * @param activity
     *            The Activity
     * 
     * @return URL
     */
    public static String buildReportUrl(String reportUrl, Activity activity, boolean apps2,
            long last_update) {
        // make sure session data are loaded
        updateStats(activity);
        // if we have a path in gridUrl let's extract it
        String path = FunNetworks.gridUrl.substring(FunNetworks.gridUrl.lastIndexOf("/") + 1);
        // i dont like hardcoded stuff but i dont have anything better
        boolean devel = path.contains("devel");
        // if there is no dash -> no store is defined
        String appStore = null;
        // Same store and devel extraction from the grid path as the video gallery URL, so gridUrl
        // must be set before this is called.
        if (path.contains("-") && !path.contains("devel")) {
            appStore = path.substring(path.lastIndexOf("-") + 1);
        }

        if (getDevelFile().exists()) {
            reportUrl = reportUrl.replace("apps.backend.example", "be.backend.example");
        }
        StringBuilder sb = new StringBuilder();
        // This report always uses the uid key whatever useUid holds, and URL-encodes udid. aid is
        // added only after updateStats has obtained an advertising id, passed through
        // UserIdConverter first. ts is the current time in milliseconds, so two calls give
        // different URLs.
        sb.append(resolveUrl(reportUrl, apps2)).append("/?devel=").append(devel)
                .append("&ts=").append(System.currentTimeMillis())
                .append("&v=").append(URLEncoder.encode(FunNetworks.version)).append("&lv=7.3")
                .append("&uid=").append(URLEncoder.encode(FunNetworks.udid))
                .append((FunNetworks.advertisingId != null) ? "&aid=" + URLEncoder.encode(UserIdConverter.convert(FunNetworks.advertisingId)) : "")
                .append("&appname=").append(FunNetworks.packageName).append("&jb=")
                .append((new File("/system/bin/su").exists() || new File("/system/xbin/su")
                        .exists()) ? "true" : "false").append("&sdk=").append(Build.VERSION.SDK)
                .append((appStore != null) ? ("&appStore=" + appStore) : "")
                .append("&last_update=").append(last_update)
                .append("&model=").append(URLEncoder.encode(Build.MODEL))
                .append("&cpu=").append(Util.getCpuInfo())
                .append(",").append(Util.getCpuDetails()).append(",").append(FunNetworks.cpuFamily)
                .append(",").append((FunNetworks.cpuFeatures & 1))
                .append("&lc=").append(Locale.getDefault().getLanguage())
                .append("&ssf=").append(activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK).append(",").append(displayMetrics.densityDpi)
                .append("&ssc=").append(activity.getString(R.string.scaleFactor))
                .append("&w=").append(FunNetworks.screenShortSide).append("&h=")
                .append(FunNetworks.screenLongSide)
                .append("&wifi=").append(Util.isWifiConnected(activity))
                .append("&os=").append(URLEncoder.encode(Build.VERSION.RELEASE))
                .append("&gplay=").append(googlePlayAvailable)
                .append("&iape=").append(isIapeEnabled(activity))
                .append("&cm=").append(childMode)
                .append("&").append(buildO7msgParam(activity))
                .append("&cc=").append(Locale.getDefault().getCountry())
                .append("&tzo=").append(TimeZone.getDefault().getRawOffset() / 1000)
                .append("&agp=").append(isAgeGatePassed(activity));
        return sb.toString();
    }

    /**
     * Constructs the common query without a pid parameter
     */
    public static String buildCommonQuery(long lastUpdate, long newsTs, Activity activity, boolean includeRp,
            boolean compression, boolean uid) {
        // A null pid makes buildCommonQueryWithPid leave out the pid parameter.
        return buildCommonQueryWithPid(lastUpdate, newsTs, activity, includeRp, compression, uid, null);
    }

    /**
     * Must run before any read of displayMetrics or the screen sides. Callers here invoke it
     * first, and the metrics are fetched only when displayMetrics is still null, so the first
     * Context decides them for the whole process.
     */
    public static void updateStats(Context context) {
        if (displayMetrics == null) {
            // get screen info
            displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(displayMetrics);

            // Orders the sides by size so w and h do not depend on orientation; for example
            // 1080x1920 and 1920x1080 both give short 1080 and long 1920.
            if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                screenShortSide = displayMetrics.widthPixels;
                screenLongSide = displayMetrics.heightPixels;
            } else {
                screenLongSide = displayMetrics.widthPixels;
                screenShortSide = displayMetrics.heightPixels;
            }
        }

        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(marketIntent, 0);
        googlePlayAvailable = !activities.isEmpty();

        // The native calls can fail with a Throwable such as UnsatisfiedLinkError when the library
        // is not loaded, so each falls back to Misc. If both fail, the previous value is kept,
        // which is -1 on the first run.
        try {
            cpuFamily = JFFMPEG.getCPUFamily();
        } catch (Throwable t) {
            try {
                cpuFamily = Misc.getCpuFamily();
            } catch (Throwable t2) {
            }
        }

        try {
            cpuFeatures = JFFMPEG.getCPUFeatures();
        } catch (Throwable t) {
            try {
                cpuFeatures = Misc.getCpuFeatures();
            } catch (Throwable t2) {
            }
        }

        // The advertising id call blocks, and the library throws IllegalStateException when run on
        // the main thread, which this catch does not cover, so callers must run this off the UI
        // thread.
        AdvertisingIdClient.Info advertisingIdInfo = null;
        try {
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException
                | GooglePlayServicesRepairableException e) {
        }
        // On failure advertisingId keeps its earlier value, which is null if no lookup has ever
        // succeeded, and the builders then leave out aid.
        if (advertisingIdInfo != null) {
            advertisingId = advertisingIdInfo.getId();
        }
    }

    private static String buildCommonQueryWithPid(long last_update, long newsTs, Activity activity,
            boolean includeRp, boolean compression, boolean uid, String pid) {
        // make sure session data are loaded
        updateStats(activity);

        // vgTs reads the stored video gallery timestamp and defaults to 0 when it has never been
        // saved.
        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        long vgTs = prefs.getLong("prefs_vgTs", 0L);

        StringBuilder sb = new StringBuilder();
        // With uid false no device id is sent; with uid true the key is uid or did depending on
        // useUid. vsg is sent only while VideoGallery is disabled. fcam is sent only after
        // setFrontCamera has run. buildToyParams supplies its own leading ampersands, and
        // buildO7msgParam needs the one appended before it.
        sb.append("/?appname=").append(packageName).append("&model=")
                .append(URLEncoder.encode(Build.MODEL)).append("&sdk=")
                .append(Build.VERSION.SDK).append("&jb=")
                .append((new File("/system/bin/su").exists() || new File("/system/xbin/su")
                        .exists()) ? "true" : "false").append("&iapu=").append(iapu).append("&os=")
                .append(URLEncoder.encode(Build.VERSION.RELEASE)).append("&cc=")
                .append(Locale.getDefault().getCountry()).append("&lc=")
                .append(Locale.getDefault().getLanguage()).append("&v=")
                .append(URLEncoder.encode(version))
                .append(uid ? (useUid ? "&uid=" : "&did=") + URLEncoder.encode(udid) : "")
                .append((advertisingId != null) ? "&aid=" + URLEncoder.encode(UserIdConverter.convert(advertisingId)) : "")
                .append("&last_update=").append(last_update).append("&newsTs=").append(newsTs)
                .append((VideoGallery.isEnabled() ? "" : ("&vsg=" + videoSharingGallery)))
                .append("&vgTs=").append(vgTs)
                .append("&").append(buildO7msgParam(activity))
                .append("&wifi=").append(Util.isWifiConnected(activity))
                .append("&cpu=").append(Util.getCpuInfo())
                .append(",").append(Util.getCpuDetails()).append(",").append(cpuFamily)
                .append(",").append((cpuFeatures & 1))
                .append("&lv=7.3")
                .append("&tzo=").append(TimeZone.getDefault().getRawOffset() / 1000)
                .append(includeRp ? "&rp=true" : "").append("&cm=").append(childMode)
                .append("&adOffers=").append(offers)
                .append(buildToyParams(activity))
                .append("&w=").append(screenShortSide).append("&h=")
                .append(screenLongSide)
                .append("&ssc=").append(activity.getString(R.string.scaleFactor))
                .append("&bld=").append(build)
                .append("&gplay=").append(googlePlayAvailable)
                .append("&ssf=").append(activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK).append(",").append(displayMetrics.densityDpi)
                .append((frontCamera != null) ? ("&fcam=" + frontCamera.toString()) : "")
                .append("&iape=").append(isIapeEnabled(activity))
                .append((compression ? "&compression=" + "zip" : ""))
                .append("&agp=").append(isAgeGatePassed(activity))
                .append((pid != null) ? ("&pid=" + URLEncoder.encode(pid)) : "");

        // Pass the pnd parameter for push notification
        if (includeRp && activity.getIntent() != null && activity.getIntent().getExtras() != null
                && activity.getIntent().getExtras().containsKey("pnd")) {
            // pnd is forwarded only for requests that include rp and whose launching intent extras
            // contain the key.
            sb.append("&pnd=").append(
                    URLEncoder.encode(activity.getIntent().getExtras().getString("pnd")));
        }

        return sb.toString();
    }

    /**
     * Reads the iape flag from the shared prefs file; it is false until some code stores true.
     */
    private static boolean isIapeEnabled(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("iape", false);
    }

    /**
     * Builds one pair for each toy name stored as a key. For example, if toyTom=5 is stored and
     * the others are absent, the result is "&toyTom=5"; with none stored it is the empty string.
     * getLong means the stored value must be a long.
     */
    private static String buildToyParams(Context context) {
        String toyParams = "";
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        for (int i = 0; i < toyNames.length; i++) {
            String key = "toy" + toyNames[i];
            if (prefs.contains(key)) {
                toyParams += "&toy" + toyNames[i] + "=" + prefs.getLong(key, 0);
            }
        }
        return toyParams;
    }

    /**
     * @param userAgent
     *            the userAgent to set
     */
    public static void setUserAgent(String userAgent) {
        FunNetworks.userAgent = userAgent;
    }

    /**
     * @param udid
     *            the UDID to set
     */
    public static void setUDID(String udid) {
        FunNetworks.udid = udid;
    }

    /**
     * @return the UDID
     */
    public static String getUdid() {
        return udid;
    }

    /**
     * @param useUid
     *            the useUid to set
     */
    public static void setUseUid(boolean useUid) {
        FunNetworks.useUid = useUid;
    }

    /**
     * @return the useUid
     */
    public static boolean isUseUid() {
        return useUid;
    }

    /**
     * @param version
     *            version of app
     */
    public static void setVersion(String version) {
        FunNetworks.version = version;
    }

    /**
     * @param build
     *            the build to set
     */
    public static void setBuild(String build) {
        FunNetworks.build = build;
    }

    /**
     * @return the version
     */
    public static String getVersion() {
        return version;
    }

    /**
     * @return the userAgent
     */
    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * @param packageName
     *            the packageName
     */
    public static void setPackageName(String packageName) {
        FunNetworks.packageName = packageName;
    }

    /**
     * Sets grid URL prefix
     * 
     * @param gridURLPrefix
     *            grid URL prefix
     */
    public static void setGridURLPrefix(String gridURLPrefix) {
        // Removes an inner "-devel" but keeps a trailing one; for example
        // ".../Android-devel-google" becomes ".../Android-google", while ".../Android-devel" is
        // left unchanged and is later read as a devel path.
        if (gridURLPrefix.contains("-devel") && !gridURLPrefix.endsWith("-devel")) {
            gridURLPrefix = gridURLPrefix.replace("-devel", "");
        }
        // When the marker file exists, any prefix except the default apps URL is moved to the
        // devel host while keeping its last segment. The default URL is stored unchanged and is
        // only swapped later by resolveUrl.
        if (!gridURLPrefix.equals("http://apps.backend.example/rest/talkingFriends/v2/Android")
                && getDevelFile().exists()) {
            FunNetworks.gridUrl = "http://be.backend.example/rest/talkingFriends/v2/"
                    + gridURLPrefix.substring(gridURLPrefix.lastIndexOf("/") + 1);
        } else {
            FunNetworks.gridUrl = gridURLPrefix;
        }
    }

    /**
     * Get grid URL prefix
     * 
     * @return complete URI
     */
    public static String getGridUrl() {
        return gridUrl;
    }

    /**
     * Sets assets URL service prefix
     * 
     * @param assetsUrlServicePrefix
     */
    public static void setAssetsURLServicePrefix(String assetsUrlServicePrefix) {
        FunNetworks.assetsUrlServicePrefix = assetsUrlServicePrefix;
    }

    /**
     * Sets ping URL prefix
     * 
     * @param pingUrlPrefix
     */
    public static void setPingURLPrefix(String pingUrlPrefix) {
        FunNetworks.pingUrlPrefix = pingUrlPrefix;
    }

    /**
     * The order matters: the devel swap runs first and removes the apps host text, so when the
     * marker file exists the apps2 swap finds nothing to replace.
     */
    public static String resolveUrl(String url, boolean apps2) {
        String res = url;
        if (getDevelFile().exists()) {
            res = res.replace("apps.backend.example", "be.backend.example");
        }
        if (apps2) {
            res = res.replace("apps.backend.example", "apps2.backend.example");
        }
        return res;
    }

    /**
     * Same rewrite as resolveUrl, but apps2 is read from the stored preference rather than passed
     * in.
     */
    public static String resolveUrlForContext(String url, Context context) {
        String res = url;
        if (getDevelFile().exists()) {
            res = res.replace("apps.backend.example", "be.backend.example");
        }
        if (isUseApps2(context)) {
            res = res.replace("apps.backend.example", "apps2.backend.example");
        }
        return res;
    }

    public static boolean isUseApps2(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("apps2",
                false);
    }

    public static void setUseApps2(Context context, boolean apps2) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("prefs",
                Context.MODE_PRIVATE);
        // commit writes synchronously, so a following isUseApps2 call sees the new value.
        sharedPrefs.edit().putBoolean("apps2", apps2).commit();
    }

    public static String getApiHost(Context context) {
        // Returns only a host name; the bare host string goes through the same rewrite rules that
        // full URLs get.
        return (getDevelFile().exists() ? "be.backend.example" : resolveUrlForContext("apps.backend.example", context));
    }

    /**
     * @return the videoSharingGallery
     */
    public static boolean isVideoSharingGallery() {
        return videoSharingGallery;
    }

    /**
     * @param videoSharingGallery
     *            the videoSharingGallery to set
     */
    public static void setVideoSharingGallery(boolean videoSharingGallery) {
        FunNetworks.videoSharingGallery = videoSharingGallery;
    }

    public static void setSendCpuInfo(boolean sendCpuInfo) {
        // Intentionally does nothing.
    }

    /**
     * @param iapu
     *            the iapu to set
     */
    public static void setIapu(boolean iapu) {
        FunNetworks.iapu = iapu;
    }

    public static void setChildMode(boolean childMode) {
        FunNetworks.childMode = childMode;
    }

    public static void setOffers(boolean offers) {
        FunNetworks.offers = offers;
    }

    /**
     * Gives "o7msg=1" or "o7msg=0" with no leading ampersand, so callers add it.
     */
    private static String buildO7msgParam(Context context) {
        String o7msgParam = "o7msg=";
        o7msgParam += Util.isO7MsgEnabled(context) ? "1" : "0";
        return o7msgParam;
    }

    public static void setOpenItemThroughLinkInterface(OpenItemThroughLinkInterface listener) {
        FunNetworks.openItemThroughLinkListener = listener;
    }
    
    public static void setOpenTalkingAppLinkInterface(OpenTalkingAppLinkInterface listener) {
        FunNetworks.openTalkingAppLinkListener = listener;
    }

    public static void openItemThroughLink(String url) {
        if (openItemThroughLinkListener != null) {
            openItemThroughLinkListener.openItemThroughLink(url);
        }
    }
    
    public static void openTalkingAppLink(String talkingAppName) {
        if (openTalkingAppLinkListener != null) {
            openTalkingAppLinkListener.openTalkingAppLink(talkingAppName);
        }
    }
    
    public static void setFrontCamera(boolean frontCamera) {
        FunNetworks.frontCamera = frontCamera;
    }

    /**
     * @return the package name
     */
    public static String getPackageName() {
        return packageName;
    }

    /**
     * Only the file's presence matters. It is checked again on every call with no caching, so
     * creating or deleting it changes the host on the next URL built. If packageName is unset, the
     * name becomes "Android/null.devel".
     */
    public static File getDevelFile() {
        return new File(Environment.getExternalStorageDirectory(), "Android/" + packageName
                + ".devel");
    }
    
    /**
     * Returns null on any exception, including a missing stored object, which makes the field
     * access throw NullPointerException inside the try.
     */
    public static String getClientCountryCode(Context context) {
        String res = null;
        try {
            JSONResponse response = Util.readJsonObject(context, "jsonResponse", JSONResponse.class);
            res = response.clientCountryCode;
        } catch (Exception e) {
        }
        return res;
    }

    public static interface OpenItemThroughLinkInterface {
        void openItemThroughLink(String url);
    }

    public static interface OpenTalkingAppLinkInterface {
        void openTalkingAppLink(String talkingAppName);
    }
    
    /**
     * Holds the one field read from the JSON object stored under "jsonResponse".
     */
    public static class JSONResponse implements NonObfuscatable {
        public String clientCountryCode;
    }

    /**
     * Defaults to true; the setter flurryEnabled and isAnalyticsEnabled read and write this same
     * flag.
     */
    private static boolean flurryEnabled = true;

    public static void flurryEnabled(boolean enable) {
        flurryEnabled = enable;
    }

    public static boolean isAnalyticsEnabled() {
        return flurryEnabled;
    }

    /**
     * Reads a separate prefs file. Only a stored response of 1 counts as passed, and the default
     * of 0 or any other value gives false.
     */
    private static boolean isAgeGatePassed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ixtenix.agegate",
                Context.MODE_PRIVATE);
        int response = prefs.getInt("ageGateResponse", 0);
        return response == 1;
    }
}

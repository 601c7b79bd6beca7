/*
 * Prepares and displays a full-screen news creative inside a container found by an include ID, in
 * the dialog if one is set and otherwise in the activity. The creative is either an HTML page in a
 * WebView or a locally cached looping video. Callers first call preloadHtml or preloadVideo. The
 * WebView's page-finished callback or a background download thread then sets the matching
 * preloaded flag, stamps the load time and fires the NewsLoadedCallback. showInternal refuses
 * unless a flag is set; otherwise it inflates the layout, attaches the WebView or builds a
 * VideoView, and wires the close button and taps to hideImpl and markAsShown. markAsShown destroys
 * the WebView and clears both flags, so a new preload is needed before the next show.
 */
package com.ixtenix.funnetworks.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class SoftHTMLNewsViewHelper extends AbstractSoftViewHelper {

    /**
     * Passed to setRequestedOrientation in hideInternal when SDK_INT is at least
     * ANDROID_BUILD_GINGERBREAD; below that the plain landscape constant is used instead.
     */
    public final static int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
    /**
     * Compared with Build.VERSION.SDK_INT in hideInternal to choose which landscape orientation to
     * restore.
     */
    public final static int ANDROID_BUILD_GINGERBREAD = 9;

    private final static String TAG = SoftHTMLNewsViewHelper.class.getName();

    private final Activity main;
    /**
     * Receives error, show and hide events and the news-shown time; the two-argument constructor
     * casts the activity itself to this type.
     */
    private final SoftNewsManager.NewsReportingClient newsReportingClient;

    /**
     * Resource ID of the container that showInternal and hideInternal both look up, in the dialog
     * when one is set, else in the activity.
     */
    private final int includeID;
    /**
     * Created lazily by preloadHtml and reused across preloads until markAsShown destroys it and
     * sets it to null.
     */
    private WebView newsWebView;

    /**
     * Written on the UI thread by the WebView callback and on the download thread, hence volatile;
     * each path that sets one flag to true clears the other.
     */
    private volatile boolean preloadedHtml = false;
    private volatile boolean preloadedVideo = false;

    private NewsState newsState;

    /**
     * Reset by showInternal so the WebView calls the page's Init function again on its next layout
     * pass.
     */
    private boolean jsInitCalled = false;

    /**
     * Set only when showInternal forces portrait, so hideInternal restores landscape only in that
     * case.
     */
    private boolean rotated = false;

    private String videoUrl;
    /**
     * Keeps a second download thread from starting while one runs; the thread clears it on each
     * normal return.
     */
    private volatile boolean downloading = false;
    private String appId;

    private String impUrl;
    private String targetUrl;

    private NewsLoadedCallback newsLoadedCallback;

    /**
     * Set when a creative finishes loading; the close report derives dtLoad from it and requestTs,
     * and dtWait from the show time and it.
     */
    private long creativeLoadedTs;
    private long requestTs;

    /**
     * Handles navigation, load completion and load errors for the news WebView.
     */
    private class O7WebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String outerUrl;
            if (url.startsWith("o7urlhttp://")) {
                outerUrl = url.replace("o7urlhttp://", "http://");
            } else {
                outerUrl = url;
            }

            // Any link the page follows dismisses the news and marks it shown before the URL goes
            // to an external opener; returning true stops the WebView from loading it itself.
            hideImpl();
            markAsShown();

            logEvent(
                    "NewsScreen", "selected", String.format(
                            "%s %s",
                            "download", appId
                    )
            );

            ActionUtils.openUri(main, Uri.parse(outerUrl));
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished can fire more than once for one load; the flag lets only the first
            // call stamp the load time and notify the callback, until a new preload or markAsShown
            // clears it.
            if (!preloadedHtml) {
                preloadedHtml = true;
                preloadedVideo = false;
                creativeLoadedTs = System.currentTimeMillis();
                if (newsLoadedCallback != null) {
                    newsLoadedCallback.onNewsLoaded();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only the numeric error code is reported; the description and failing URL are
            // dropped.
            newsReportingClient.getReport().logEvent("error", "reason", "web-view-error", "desc", errorCode + "");
        }
    }

    /**
     * Requires main to implement SoftNewsManager.NewsReportingClient, otherwise the cast throws
     * ClassCastException.
     */
    public SoftHTMLNewsViewHelper(final Activity main, final int includeID) {
        this(main, (SoftNewsManager.NewsReportingClient) main, includeID);
    }

    public SoftHTMLNewsViewHelper(final Activity main, final SoftNewsManager.NewsReportingClient newsReportingClient, final int includeID) {
        super();

        this.main = main;
        this.newsReportingClient = newsReportingClient;
        this.includeID = includeID;
    }

    /**
     * Returns true only when the news is not shown and htmlUrl is non-null; completion is
     * signalled later through onPageFinished. appId and the callback are stored even when false is
     * returned.
     */
    public boolean preloadHtml(final String appId, final String htmlUrl, final NewsLoadedCallback newsLoadedCallback) {
        this.appId = appId;
        this.newsLoadedCallback = newsLoadedCallback;

        // Both flags are cleared before loading, so isPreloaded reports false until the new page
        // finishes.
        if (!isShown()) {
            preloadedHtml = false;
            preloadedVideo = false;

            if (htmlUrl != null) {
                if (newsWebView == null) {
                    newsWebView = new WebView(main) {
                        @Override
                        protected final void onLayout(boolean changed, int l, int t, int r, int b) {
                            super.onLayout(changed, l, t, r, b);

                            // Runs the page's Init() on the first layout and whenever size or
                            // position changes; posting defers the call until after the current
                            // layout pass.
                            if (changed || !jsInitCalled) {
                                jsInitCalled = true;

                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // May fail if called too early; the error is ignored
                                            loadUrl("javascript:Init();");
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }
                    };

                    newsWebView.setWebViewClient(new O7WebViewClient());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        newsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    final WebSettings webSettings = newsWebView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                }

                requestTs = System.currentTimeMillis();

                // Exposes a JSInterface instance to page script under the name "O7" before the
                // page loads.
                newsWebView.addJavascriptInterface(new JSInterface(), "O7");
                // The parameter is appended with '&', so htmlUrl is expected to carry a query
                // string already; for example "...?id=5" becomes "...?id=5&requestTs=1700".
                newsWebView.loadUrl(htmlUrl + "&requestTs=" + requestTs);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when a background download thread was started, and false when the news is
     * shown, url is null or a download is already running. On success the callback runs on the UI
     * thread once the file is complete.
     */
    boolean preloadVideo(final String appId, final String url, final String impUrl, final String targetUrl, final NewsLoadedCallback callback) {
        this.appId = appId;
        this.newsLoadedCallback = callback;

        if (!isShown()) {
            preloadedHtml = false;
            preloadedVideo = false;

            // Stored before the download starts: showInternal reads videoUrl to re-check the
            // cache, impUrl for the impression ping and targetUrl as the tap destination.
            videoUrl = url;
            this.impUrl = impUrl;
            this.targetUrl = targetUrl;

            if (url != null && !downloading) {
                downloading = true;
                requestTs = System.currentTimeMillis();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Network and file I/O run on this thread; a null result leaves both flags
                        // false and the callback uncalled.
                        final File videoFile = downloadVideo(url, false);
                        if (videoFile != null) {
                            // If preloadedVideo is already set, this result neither re-stamps
                            // creativeLoadedTs nor calls the callback.
                            if (preloadedVideo) {
                                downloading = false;
                                return;
                            }

                            preloadedVideo = true;
                            preloadedHtml = false;
                            creativeLoadedTs = System.currentTimeMillis();

                            main.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onNewsLoaded();
                                    }
                                }
                            });

                            downloading = false;
                        } else {
                            downloading = false;
                        }
                    }
                }).start();
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on close, link click and video tap; afterwards isPreloaded is false, and the next
     * preloadHtml builds a fresh WebView.
     */
    private void markAsShown() {
        if (newsWebView != null) {
            newsWebView.destroy();
            newsWebView = null;
        }

        // Persists a "shown" flag in the "prefs" store; commit writes synchronously.
        final SharedPreferences.Editor editor = main.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("shown", true);
        editor.commit();

        newsReportingClient.getReport().markSessionCompleted();

        preloadedHtml = false;
        preloadedVideo = false;
    }

    /**
     * Caches the video under the app storage folder in "videonews", with a file name derived from
     * the URL. It returns the file when complete and null on failure. With blockingCheck true it
     * only consults the cache and returns before any request, which is how showInternal confirms
     * the file still exists.
     */
    private File downloadVideo(String url, boolean blockingCheck) {
        if (url == null) {
            return null;
        }

        final File localAppDir = Util.getStorageDir(main);
        final File localVideoFolder = new File(localAppDir, "videonews");
        localVideoFolder.mkdirs();

        // The ".sd" sibling is created only after a complete download, so an .mp4 file without it
        // is treated as partial and resumed.
        final File videoFile = new File(localVideoFolder, Util.toFileName(url) + ".mp4");
        // Marks a completely downloaded video
        final File completedFlag = new File(videoFile.getAbsoluteFile() + ".sd");

        // An empty ".nomedia" file in the folder tells Android media scanners not to index the
        // cached videos.
        final File nomediaMarker = new File(localVideoFolder, ".nomedia");

        // Each call builds its own client; the finally block shuts its connection manager down on
        // every return.
        final HttpClient httpClient = new DefaultHttpClient(RESTClient.createParams(false));
        try {
            // A completion flag whose video is gone is deleted, so the download starts over.
            if (completedFlag.exists()) {
                if (videoFile.exists()) {
                    // Already fully downloaded
                    return videoFile;
                }
                completedFlag.delete();
            }

            if (blockingCheck) {
                // Blocking check failed
                return null;
            }

            HttpUriRequest get = new HttpGet(url);

            // A partial file asks to resume from its current length. For example, a 1,000,000 byte
            // file sends "bytes=1000000-". Only a 206 reply is appended to it; a 200 reply carries
            // the whole video and replaces it.
            if (videoFile.exists()) {
                // Resume where we left off
                get.addHeader("Range", "bytes=" + videoFile.length() + "-");
            }

            final HttpEntity entity;
            try {
                nomediaMarker.createNewFile();

                final HttpResponse httpResponse = httpClient.execute(get);
                final StatusLine statusLine = httpResponse.getStatusLine();
                // A 416 reply means the requested start offset is at or past the resource length,
                // so the partial file already holds the whole video; it is flagged complete and
                // returned without reading a body.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    get.abort();
                    completedFlag.createNewFile();
                    return videoFile;
                } else if (statusLine.getStatusCode() != HttpStatus.SC_OK && statusLine.getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
                    get.abort();
                    return null;
                }

                entity = httpResponse.getEntity();
                if (entity == null) {
                    throw new IOException("Bad content.");
                }

                // The output stream appends only on 206; a 200 reply truncates the file and
                // rewrites it from the start.
                try (final InputStream instream = new BufferedInputStream(entity.getContent(), 4096);
                     final OutputStream outstream = new BufferedOutputStream(new FileOutputStream(videoFile, statusLine.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT), 4096)) {
                    byte buf[] = new byte[4096];
                    int len;

                    while ((len = instream.read(buf)) != -1) {
                        outstream.write(buf, 0, len);
                    }
                    outstream.close();
                    instream.close();

                    // Successful download
                    completedFlag.createNewFile();
                } catch (Throwable t) {
                    // On a read or write error the rest of the entity is drained and the error is
                    // rethrown to the outer catch, which returns null; the partial file stays for
                    // a later resume.
                    entity.consumeContent();
                    throw t;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // Errors while draining after a successful copy are only printed, and the file is
            // still returned.
            try {
                entity.consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return videoFile;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void showInternal() {
        // A show is refused unless one of the preloads completed.
        if (!preloadedHtml && !preloadedVideo) {
            newsReportingClient.getReport().logEvent("not-preloaded-yet");
            reportWontShow();
            return;
        }

        ViewGroup newsRoot;
        if (getDialog() == null) {
            newsRoot = (ViewGroup) main.findViewById(includeID);
        } else {
            newsRoot = (ViewGroup) getDialog().findViewById(includeID);
        }

        // A non-empty container means a creative is already inflated there.
        if (newsRoot.getChildCount() > 0) {
            newsReportingClient.getReport().logEvent("container-full");
            reportWontShow();
            return;
        }

        File videoFile = null;
        if (preloadedVideo) {
            // Re-checks the cache so that a video deleted since preloading is not shown; this call
            // makes no network request.
            videoFile = downloadVideo(videoUrl, true);
            if (videoFile == null) {
                reportWontShow();
                return;
            }
        }

        // In landscape with scaleFactor "1.0" the activity is forced to portrait and rotated is
        // set; with any other scaleFactor the placeholder is narrowed below instead.
        if (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                main.getString(R.string.scaleFactor).equals("1.0")) {
            rotated = true;
            main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (getDialog() == null) {
            main.getLayoutInflater().inflate(R.layout.news_html_fullscreen, newsRoot);
        } else {
            getDialog().getLayoutInflater().inflate(R.layout.news_html_fullscreen, newsRoot);
        }

        // Feeds dtClose and dtWait in the close report.
        final long showTs = System.currentTimeMillis();

        // The close button stays hidden for the first second; the delayed runnable below reveals
        // it only if the news is still shown by then.
        newsRoot.findViewById(R.id.closeNewsHtml).setVisibility(View.GONE);
        newsRoot.findViewById(R.id.closeNewsHtml).setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View v, MotionEvent event) {
                super.onRelease(v, event);

                hideImpl();
                markAsShown();

                logEvent(
                        "NewsScreen", "selected", String.format(
                                "%s %s",
                                "close", appId
                        )
                );

                // The three durations are appended to closeUrl. For example, requestTs 1000,
                // creativeLoadedTs 1800, showTs 5000 and a close at 9000 give dtLoad=800,
                // dtWait=3200 and dtClose=4000. No report is sent when closeUrl is absent.
                final SharedPreferences sharedPreferences = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                final String closeUrl = sharedPreferences.getString("closeUrl", null);

                if (closeUrl != null) {
                    String urlParams = "";
                    urlParams += "&dtClose=" + (System.currentTimeMillis() - showTs);
                    urlParams += "&dtWait=" + (showTs - creativeLoadedTs);
                    urlParams += "&dtLoad=" + (creativeLoadedTs - requestTs);
                    final String finalUrlParams = urlParams;
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RESTClient.executeGet(closeUrl + finalUrlParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The report GET is posted to QueueDispatcher rather than run inside the touch
                    // handler.
                    QueueDispatcher.getInstance().post(r);
                }
            }
        });

        newsRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShown()) {
                    if (newsRoot != null && newsRoot.findViewById(R.id.closeNewsHtml) != null) {
                        newsRoot.findViewById(R.id.closeNewsHtml).setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 1000);

        // Cleared so the WebView calls Init() again once it is laid out in the placeholder.
        jsInitCalled = false;
        final ViewGroup newsWebViewPlaceholder = (ViewGroup) newsRoot.findViewById(R.id.newsWebViewPlaceholder);
        if (newsWebViewPlaceholder == null) {
            newsReportingClient.getReport().logEvent("news-web-view-placeholder-null");
            reportWontShow();
            return;
        }

        if (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !main.getString(R.string.scaleFactor).equals("1.0")) {
            //set width
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) newsWebViewPlaceholder.getLayoutParams();
            DisplayMetrics metrics = new DisplayMetrics();
            main.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The width is two thirds of the display height; for example heightPixels 720 gives a
            // width of 480.
            layoutParams.width = Math.round(metrics.heightPixels * 0.6666667f);
            newsWebViewPlaceholder.setLayoutParams(layoutParams);
        }


        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Only the branch whose flag is set attaches a view: the WebView goes in directly, while
        // the video gets a black FrameLayout with a centred VideoView.
        if (preloadedHtml) {
            if (newsWebView == null) {
                newsReportingClient.getReport().logEvent("newsWebView-null");
                reportWontShow();
                return;
            }
            newsWebViewPlaceholder.addView(newsWebView, lp);
        } else if (preloadedVideo) {
            // The host's surface is hidden while the video plays; hideInternal shows it again.
            if (surfaceViewInterface != null) {
                surfaceViewInterface.hideSurface();
            }
            final VideoView videoView = new VideoView(main);
            FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            final FrameLayout videoLayout = new FrameLayout(main);
            videoLayout.setBackgroundColor(Color.BLACK);
            videoLayout.setLayoutParams(videoLayoutParams);
            FrameLayout.LayoutParams videoViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoViewParams.gravity = Gravity.CENTER;
            videoView.setLayoutParams(videoViewParams);
            videoLayout.addView(videoView);

            newsWebViewPlaceholder.addView(videoLayout, lp);

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback loops, and the impression URL is requested each time the player
                    // reports it is prepared.
                    mp.setLooping(true);
                    videoView.start();
                    if (impUrl != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    RESTClient.executeGet(impUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        QueueDispatcher.getInstance().post(r);
                    }
                }
            });
            videoView.requestFocus();

            // videoFile is non-null here, because with preloadedVideo set the cache check above
            // returned early on null.
            videoView.setVideoPath(videoFile.getAbsolutePath());

            // Any touch dismisses the news and opens targetUrl; returning false leaves the event
            // unconsumed.
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    hideImpl();
                    markAsShown();

                    ActionUtils.openUri(main, Uri.parse(targetUrl));

                    return false;
                }
            });
        }
        // The container is shown and the show recorded only after a view was attached, since each
        // refusal above returns first.
        newsRoot.setVisibility(View.VISIBLE);
        // newsState must be set through setNewsState before a successful show, or this line throws
        // NullPointerException.
        newsState.setAlreadyShown(true);
        notifyNewsShown();

        logEvent(
                "NewsScreen",
                "NewsShown", appId
        );

        newsReportingClient.setNewsShownTime(System.currentTimeMillis());
        newsReportingClient.getReport().logEvent("show");
    }

    /**
     * Called on each refusal path in showInternal; it does nothing in this class.
     */
    public void reportWontShow() {
        // we will not show the ad after all for this or that reason, so no close report will be done
    }

    @Override
    protected void hideInternal() {
        // The host surface is restored only while preloadedVideo is still true.
        if (preloadedVideo) {
            if (surfaceViewInterface != null) {
                surfaceViewInterface.showSurface();
            }
        }
        newsReportingClient.getReport().logEvent("hide");

        // Undoes the portrait lock that showInternal applied.
        if (rotated) {
            rotated = false;
            if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
                main.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        ViewGroup newsRoot;
        if (getDialog() == null) {
            newsRoot = (ViewGroup) main.findViewById(includeID);
        } else {
            newsRoot = (ViewGroup) getDialog().findViewById(includeID);
        }

        // The WebView is removed from its placeholder before the container is cleared, so the same
        // instance can be attached again by a later show.
        final ViewGroup newsWebViewPlaceholder = (ViewGroup) newsRoot.findViewById(R.id.newsWebViewPlaceholder);
        if (newsWebViewPlaceholder != null && newsWebView != null) {
            newsWebViewPlaceholder.removeView(newsWebView);
        }

        newsRoot.setVisibility(View.GONE);
        if (newsRoot.getChildCount() > 0) {
            newsRoot.removeAllViews();
        }

        notifyNewsHidden();
        // Zero marks that no news is on screen.
        newsReportingClient.setNewsShownTime(0);
    }

    public boolean isRotated() {
        return rotated;
    }

    @Override
    protected void cancelInternal() {
        // NOP
    }

    @Override
    protected boolean onBackPressedInternal() {
        // Hides the news without calling markAsShown here, so the WebView and the preloaded flags
        // are not cleared by this path.
        hideImpl();
        return true;
    }

    public void onPause() {

    }

    public void onResume() {

    }

    public abstract void hideImpl();

    /**
     * True once either preload has completed, and stays true until markAsShown or a new preload
     * clears it.
     */
    public synchronized boolean isPreloaded() {
        return preloadedHtml || preloadedVideo;
    }

    @Override
    public boolean canShowInternal() {
        return true;
    }

    public void setNewsState(NewsState newsState) {
        this.newsState = newsState;
    }

    protected void notifyNewsShown() {
    }

    protected void notifyNewsHidden() {
    }

    /**
     * Methods that page JavaScript can call through the "O7" name; each only logs an event and
     * ignores its message argument.
     */
    public class JSInterface {

        @JavascriptInterface
        public void preload(String msg) {
            newsReportingClient.getReport().logEvent("preload-native");
        }

        @JavascriptInterface
        public void imp(String msg) {
            newsReportingClient.getReport().logEvent("imp-native");
        }
    }

    /**
     * Lets the host hide a surface view while a video creative plays and show it again when the
     * news is hidden.
     */
    public interface SurfaceViewInterface {
        void hideSurface();

        void showSurface();
    }

    private SurfaceViewInterface surfaceViewInterface;

    public void setSurfaceViewInterface(SurfaceViewInterface surfaceViewInterface) {
        this.surfaceViewInterface = surfaceViewInterface;
    }
}

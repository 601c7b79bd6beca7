/*
 * Signs the user in to YouTube through OAuth pages in an embedded WebView, then subscribes the
 * account to channelId and reports the result to Unity. canShowInternal asks
 * YouTubeUtil.checkLogin about the stored token: a usable one leads straight to a subscription
 * with nothing shown. Otherwise showInternal inflates the layout, and initView loads the consent
 * page or, given a refresh token, refreshes in the background. The web client catches the
 * redirect, trades the code for tokens and, when the account has no linked channel, runs channel
 * creation first. afterLogin saves tokens and expiry, then subscribes. showInternal needs
 * afterCanShow, which only canShowInternal sets.
 */
package com.ixtenix.unity.youtube;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public abstract class YouTubeLoginView extends AbstractSoftViewHelper {

    private final Activity main;
    private ViewGroup container;
    private String channelId;
    private WebView webView;
    private String clientId;
    private String clientSecret;
    /**
     * tokenRedirectHandled and channelCreatedHandled make each redirect handler run once per
     * initView, because onPageFinished can fire more than once for the same URL.
     */
    private boolean tokenRedirectHandled = false;
    private boolean channelCreatedHandled = false;
    /**
     * Written by background threads and read on the UI thread; holds the token that afterLogin
     * stores and the subscription sends.
     */
    private String access_token;
    /**
     * Result of checkLogin: first is whether the consent page is needed, second is a refresh token
     * to use, or null.
     */
    private Pair<Boolean, String> afterCanShow;
    /**
     * Refresh token and expires_in, kept between the profile check and the channel-creation
     * redirect, which passes them to afterLogin.
     */
    private Pair<String, String> afterChannel;

    public YouTubeLoginView(Activity activity, ViewGroup container) {
        this.main = activity;
        this.container = container;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setApiKeys(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    private void initView(boolean loggedIn, String refreshToken) {

        // Resetting both flags lets a freshly shown view handle each redirect again.
        tokenRedirectHandled = false;
        channelCreatedHandled = false;

        // JavaScript is turned on for the pages loaded here, and the custom client inspects every
        // finished page for the redirects.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new O7WebViewClient());

        // Without a refresh token the user goes through the consent page, with TOKEN_OKAY_URL as
        // the redirect the client listens for; with one, a loading text fills the view while the
        // token is refreshed.
        if (refreshToken == null) {
            webView.loadUrl(String.format(YouTubeUtil.AUTH_URL, clientId, YouTubeUtil.TOKEN_OKAY_URL));
        } else {
            webView.loadDataWithBaseURL(null, main.getString(R.string.loading), "text/html", "UTF-8", null);
            refreshToken(refreshToken);
        }

        webView.requestFocus(View.FOCUS_DOWN);
        // Gives the WebView focus on press and release when it lacks it; returning false leaves
        // the touch for the WebView itself to handle.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Exchanges a refresh token for a new access token on a background thread. On success
     * afterLogin gets a null refresh token, so the stored one is kept. A missing key, a network
     * error or a bad response falls back to the consent page, started on the UI thread.
     */
    private void refreshToken(final String refresh_token) {
        new Thread() {
            @Override
            public void run() {

                try {

                    Map<String, String> headers = new TreeMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");

                    String postDataTmplt = "client_id=%s&client_secret=%s&refresh_token=%s&grant_type=refresh_token";
                    String postData = String.format(postDataTmplt, URLEncoder.encode(clientId),
                            URLEncoder.encode(clientSecret), URLEncoder.encode(refresh_token));
                    JSONObject result = RESTClient.requestJson(YouTubeUtil.TOKEN_URL, postData, false,
                            FunNetworks.getUserAgent(), new StringBuilder(), false, headers);

                    // getString throws on a missing key, so an incomplete response goes to the
                    // catch rather than to the else branch.
                    access_token = result.getString("access_token");
                    String expires = result.getString("expires_in");

                    // If we have the access token, log in was successful
                    if (access_token != null && expires != null) {
                        afterLogin(null, expires);
                    } else {

                        main.runOnUiThread(new Runnable() {
                            public void run() {
                                initView(true, null);
                            }
                        });

                    }

                } catch (Exception e) {

                    main.runOnUiThread(new Runnable() {
                        public void run() {
                            initView(true, null);
                        }
                    });

                }
            }
        }.start();
    }

    /**
     * Stores the access token under the username key, the refresh token only when one is given,
     * and the absolute expiry in milliseconds under the password key, then subscribes and hides
     * the view. For expires_in "3600" the stored expiry is now plus 3,600,000 ms, which checkLogin
     * later compares with the clock.
     */
    private void afterLogin(String refresh_token, String time) {

        // Save data
        SharedPreferences.Editor editor = main.getSharedPreferences("prefs", Activity.MODE_PRIVATE)
                .edit();
        editor.putString(YouTubeUtil.PARAM_NAME_YOUTUBE_USERNAME, access_token);
        if (refresh_token != null) {
            editor.putString(YouTubeUtil.PARAM_NAME_YOUTUBE_REFRESH_TOKEN, refresh_token);
        }
        editor.putLong(YouTubeUtil.PARAM_NAME_YOUTUBE_PASSWORD, Long.parseLong(time) * 1000 + System.currentTimeMillis());
        editor.commit();

        subscribe(true, channelId, access_token);

    }

    /**
     * Hides the view if asked and shows a borderless, non-cancelable spinner dialog on the UI
     * thread. It then runs the single subscription attempt on a new thread, closes the dialog and
     * forwards the result to Unity.
     */
    private void subscribe(final boolean hide, final String channelId, final String access_token) {
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (hide) {
                    hideImpl();
                }

                final Dialog progress = new Dialog(main);
                // Color 0 is fully transparent, leaving only the spinner visible.
                progress.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                ProgressBar progressBar = new ProgressBar(main, null,
                        android.R.attr.progressBarStyleLarge);

                progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progress.setContentView(progressBar);
                progress.setCancelable(false);

                // A failure to show the spinner is ignored, so the subscription still runs.
                try {
                    progress.show();
                } catch (Exception ignored) {
                }

                new Thread() {
                    @Override
                    public void run() {
                        boolean subscribed = YouTubeUtil.subscribe(channelId, access_token);

                        try {
                            progress.dismiss();
                        } catch (Exception ignored) {
                        }

                        setYouTubeSubscribed(subscribed);

                    }
                }.start();

            }
        });

    }

    /**
     * Returns false, after starting a subscription with the stored token, when checkLogin needs
     * neither the consent page nor a refresh; in every other case it returns true so the view is
     * shown. Example: a stored token whose expiry is still ahead gives (false, null), so no view
     * appears.
     */
    @Override
    protected boolean canShowInternal() {

        SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        access_token = prefs.getString(YouTubeUtil.PARAM_NAME_YOUTUBE_USERNAME, null);
        afterCanShow = YouTubeUtil.checkLogin(main);

        if (!afterCanShow.first && afterCanShow.second == null) {

            String username = prefs.getString(YouTubeUtil.PARAM_NAME_YOUTUBE_USERNAME, null);
            subscribe(false, channelId, username);
            return false;

        } else {
            return true;
        }
    }

    @Override
    protected void showInternal() {
        // Inflating only into an empty container avoids stacking a second copy on repeated shows;
        // the dialog's inflater is used when the view is hosted in one.
        if (container.getChildCount() <= 0) {
            if (getDialog() == null) {
                main.getLayoutInflater().inflate(R.layout.youtube_login, container);
            } else {
                getDialog().getLayoutInflater().inflate(R.layout.youtube_login, container);
            }
            webView = (WebView) container.findViewById(R.id.youTubeWeb);
            initView(afterCanShow.first, afterCanShow.second);
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void hideInternal() {
        // Removing the children makes the next showInternal inflate and initialise a fresh
        // WebView.
        container.setVisibility(View.GONE);
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }
    }

    @Override
    protected void cancelInternal() {
    }

    /**
     * Back closes the view through hideImpl and is reported as handled.
     */
    @Override
    protected boolean onBackPressedInternal() {
        hideImpl();
        return true;
    }

    public void setYouTubeSubscribed(boolean subscribed) {
        UnityHelper.unitySendMessage("_SetSubscribedToYouTube", Boolean.toString(subscribed));
    }

    private class O7WebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            // The redirect target carries the OAuth result as query parameters: code on success,
            // error otherwise.
            if (url.startsWith(YouTubeUtil.TOKEN_OKAY_URL)) {

                if (!tokenRedirectHandled) {

                    tokenRedirectHandled = true;

                    Uri uri = Uri.parse(url);
                    final String error = uri.getQueryParameter("error");
                    final String code = uri.getQueryParameter("code");

                    // Reset view back to loading state
                    webView.loadDataWithBaseURL(null, main.getString(R.string.loading), "text/html", "UTF-8", null);

                    // Error occurred
                    if (code == null) {

                        // access_denied is the OAuth error for a user who declined, so no failure
                        // dialog is shown for it; any other error, or none, shows one.
                        if (error == null || !error.equals("access_denied")) {
                            Util.showDialog(main, 0, R.string.yt_upload_failed_auth);
                        }
                        hideImpl();

                    } else {

                        // Let UI load and call back to server
                        new Thread() {
                            @Override
                            public void run() {

                                try {

                                    Map<String, String> headers = new TreeMap<String, String>();
                                    headers.put("Content-Type", "application/x-www-form-urlencoded");

                                    // The redirect_uri must equal the one sent with the consent
                                    // request, which is why TOKEN_OKAY_URL is used in both.
                                    String postDataTmplt = "code=%s&client_id=%s&client_secret=%s&redirect_uri=%s&grant_type=authorization_code";
                                    String postData = String.format(postDataTmplt, URLEncoder.encode(code),
                                            URLEncoder.encode(clientId), URLEncoder.encode(clientSecret), URLEncoder
                                                    .encode(YouTubeUtil.TOKEN_OKAY_URL));

                                    JSONObject result = RESTClient.requestJson(YouTubeUtil.TOKEN_URL, postData, false,
                                            FunNetworks.getUserAgent(), new StringBuilder(), false, headers);

                                    access_token = result.getString("access_token");
                                    String expires = result.getString("expires_in");
                                    String refresh_token = null;
                                    // A refresh token may be absent from the response; then null
                                    // is passed on and any stored refresh token stays.
                                    if (result.has("refresh_token")) {
                                        refresh_token = result.getString("refresh_token");
                                    }

                                    // If we have the access token then we moved
                                    // to the next step in login process
                                    if (access_token != null && expires != null) {

                                        Map<String, String> profileHeaders = new TreeMap<String, String>();
                                        profileHeaders.put("Authorization", "Bearer " + access_token);

                                        JSONObject profile = RESTClient.requestJson(YouTubeUtil.PROFILE_URL, null,
                                                false, FunNetworks.getUserAgent(), new StringBuilder(), false, profileHeaders);

                                        // Reads items[0].status.isLinked from the channel list; a
                                        // missing field throws and ends in the failure dialog
                                        // below.
                                        boolean isLinked = profile.getJSONArray("items").getJSONObject(0)
                                                .getJSONObject("status").getBoolean("isLinked");

                                        if (!isLinked) {

                                            afterChannel = new Pair<String, String>(refresh_token, expires);

                                            main.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // WebView calls must run on the UI thread, hence the
                                                    // post from this worker.
                                                    webView.loadUrl(YouTubeUtil.CHANNEL_URL);
                                                }

                                            });

                                        } else {
                                            afterLogin(refresh_token, expires);
                                        }

                                    } else {

                                        main.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Util.showDialog(main, 0, R.string.yt_upload_failed_auth);
                                                hideImpl();
                                            }
                                        });

                                    }

                                } catch (Exception e) {

                                    e.printStackTrace();

                                    main.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Util.showDialog(main, 0, R.string.yt_upload_failed_auth);
                                            hideImpl();
                                        }
                                    });

                                }
                            }
                        }.start();
                    }
                }
            } else if (url.replace("http://", "https://").startsWith(YouTubeUtil.CHANNEL_OKAY_URL)) {

                // The comparison upgrades http to https so either scheme of the completion page
                // matches, and afterLogin then finishes with the tokens saved before the channel
                // page.
                if (!channelCreatedHandled) {
                    channelCreatedHandled = true;
                    afterLogin(afterChannel.first, afterChannel.second);
                }

            }
        }
    }

    /**
     * Supplied by the subclass to close the view; called on back, on sign-in failure or denial,
     * and before a subscription that follows sign-in.
     */
    public abstract void hideImpl();

}

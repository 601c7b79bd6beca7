/*
 * Holds the preference keys and web endpoints for the YouTube sign-in flow, plus two static
 * helpers. checkLogin reads the saved token, expiry and refresh token and returns whether a new
 * sign-in is needed, together with any refresh token to use. subscribe makes one authorised
 * request to add a channel subscription and maps the response to true or false. The username key
 * stores the access token and the password key stores the expiry time in milliseconds.
 */
package com.ixtenix.unity.youtube;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.RESTClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class YouTubeUtil {

    public static final String PARAM_NAME_YOUTUBE_USERNAME = "youtubeUsername";
    public static final String PARAM_NAME_YOUTUBE_REFRESH_TOKEN = "youtubeRefreshToken";
    public static final String PARAM_NAME_YOUTUBE_PASSWORD = "youtubePassword";

    public static final String AUTH_URL = "https://accounts.google.com/o/oauth2/auth?client_id=%s&redirect_uri=%s&response_type=code&scope=https://www.googleapis.com/auth/youtube+https://www.googleapis.com/auth/youtube.upload+https://www.googleapis.com/auth/youtubepartner";

    /**
     * Redirect target after consent; the login view matches finished pages against it by prefix
     * and also sends it as redirect_uri in the token exchange.
     */
    public static final String TOKEN_OKAY_URL = "http://localhost";
    public static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
    public static final String PROFILE_URL = "https://www.googleapis.com/youtube/v3/channels?part=status&mine=true";
    public static final String SUBSCRIBE_URL = "https://www.googleapis.com/youtube/v3/subscriptions?part=snippet";

    public static final String CHANNEL_OKAY_URL = "https://m.youtube.com/channel_creation_done";
    public static final String CHANNEL_URL = "https://m.youtube.com/create_channel?chromeless=1&next=/channel_creation_done";

    public static Pair<Boolean, String> checkLogin(Context context) {

        boolean showLoginView = false;
        String refreshToken = null;

        // Check stored username, expiry date and refresh token (if expired)
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String username = prefs.getString(YouTubeUtil.PARAM_NAME_YOUTUBE_USERNAME, null);
        try {
            // -1 marks a missing expiry; a value stored under this key with another type makes
            // getLong throw, which lands in the catch and forces sign-in.
            long passwordDate = prefs.getLong(YouTubeUtil.PARAM_NAME_YOUTUBE_PASSWORD, -1);

            if (username == null || passwordDate == -1) {
                showLoginView = true;
            }

            // Cases: no token or no expiry gives (true, null). An expired token gives (false,
            // refresh token), or (true, null) when no refresh token is stored. A token still in
            // date gives (false, null). A missing token with a past expiry and a stored refresh
            // token gives (true, refresh token).
            if (passwordDate != -1 && System.currentTimeMillis() > passwordDate) {
                refreshToken = prefs.getString(YouTubeUtil.PARAM_NAME_YOUTUBE_REFRESH_TOKEN, null);
                if (refreshToken == null) {
                    showLoginView = true;
                }
            }
        } catch (Exception e) {
            showLoginView = true;
        }
        return new Pair<Boolean, String>(showLoginView, refreshToken);
    }

    /**
     * Make one attempt to subscribe
     * 
     * @param channelId
     * @param accessToken
     * @return true if subscribed (or already subscribed)
     */
    public static boolean subscribe(String channelId, String accessToken) {
        try {

            // The body built here is {"snippet":{"resourceId":{"channelId":...}}}, sent as JSON
            // with the access token in a Bearer header.
            JSONObject resourceId = new JSONObject();
            resourceId.put("channelId", channelId);

            JSONObject snippet = new JSONObject();
            snippet.put("resourceId", resourceId);

            JSONObject postData = new JSONObject();
            postData.put("snippet", snippet);

            Map<String, String> headers = new TreeMap<String, String>();
            headers.put("Authorization", "Bearer " + accessToken);
            headers.put("Content-Type", "application/json; charset=UTF-8");

            HttpResponse response = RESTClient.executeRequest(SUBSCRIBE_URL, postData.toString(), false,
                    FunNetworks.getUserAgent(), new StringBuilder(), headers);

            int statusCode = response.getStatusLine().getStatusCode();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
            // A response without a body counts as a failure.
            if (response.getEntity() == null) {
                buffer.close();
                return false;
            }

            InputStream instream = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // Only a gzip Content-Encoding is unwrapped; any other encoding is read as is.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                instream = new GZIPInputStream(instream);
            }

            int count = 0;
            byte[] data = new byte[4096];
            BufferedInputStream bis = new BufferedInputStream(instream, 4096);

            try {
                // Copies the body in 4096-byte chunks until end of stream; the finally closes the
                // stream even if a read fails.
                while ((count = bis.read(data)) != -1) {
                    buffer.write(data, 0, count);
                }
            } finally {
                bis.close();
            }

            // Parse response
            buffer.close();
            // The body is parsed before the status is checked, so a body that isn't JSON returns
            // false through the catch, even with a 2xx status.
            JSONObject result = new JSONObject(buffer.toString("UTF-8"));

            if (statusCode >= 200 && statusCode < 300) {
                return true;
            } else if (statusCode == 400
                    && // Bad request
                    result.getJSONObject("error").getJSONArray("errors").getJSONObject(0).getString("reason")
                            .equals("subscriptionDuplicate")) { // duplicate subscription
                // A 400 whose first error reason is subscriptionDuplicate means the account
                // already follows the channel, which counts as success.
                return true; // we say it is subscribed
            } else {
                return false; // All other failures
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}

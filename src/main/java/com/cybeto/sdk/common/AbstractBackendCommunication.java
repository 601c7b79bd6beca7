/*
 * Base for SDK backend clients: it sets up one shared Apache HttpClient with 30-second timeouts
 * and transparent gzip decoding, appends signed common query parameters, and posts tracking events
 * as a JSON array. The base URL comes from a fallback flag kept in shared preferences, which
 * sendPingRequest clears or sets and execute sets on transport failure. When execute raises
 * ServerNetworkingException, sendTrackingEvents retries once and, because the flag is now set,
 * reaches the fallback event URL. A second persisted flag records whether identifiers moved to the
 * advertising id, and it decides which device id is signed and sent.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.ParseException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract backend communication which takes care of Apache HttpClient setup and common used methods.
 * 
 *
 */
public abstract class AbstractBackendCommunication {

    /**
     * Development and production event endpoints; the constructor passes them to
     * Utils.getBackendUrl to pick eventUrl once.
     */
    private static final String REST_EVENT_DEV_URL = "https://event-dev.example";
    private static final String REST_EVENT_PROD_URL = "https://api.example";

    /**
     * Event endpoints used instead of eventUrl whenever the persisted HTTP fallback flag is on,
     * chosen by isDevBackend in getEventRestUrl.
     */
    private static final String REST_EVENT_DEV_FALLBACK_URL = "https://dev-proxy.example";
    private static final String REST_EVENT_PROD_FALLBACK_URL = "https://api-proxy.example";

    /**
     * Used for both the connection timeout and the socket read timeout of the shared client.
     */
    protected static final int SEND_TIMEOUT_MS = 30 * 1000;
    protected final String TAG = getClass().getName();
    /**
     * Mutable through setPlatform; addCommonParams reads it on each call, so a change affects
     * later requests only.
     */
    protected String platform = Utils.getPlatform();
    protected Context context;
    private final String restUrl;
    private final String fallbackRestUrl;
    private final String devFallbackRestUrl;
    private final String appId;
    private final String apiKey;
    private final String userAgent;
    private final boolean isDevBackend;
    private final String eventUrl;

    /**
     * Built once in the constructor and reused by every execute call, so its timeouts and gzip
     * interceptor apply to all requests of this instance.
     */
    private final DefaultHttpClient httpClient;
    /**
     * Non-empty value switches isTestModeEnabled on; null or empty means test mode is off.
     */
    private String testVendorId;
    protected String appVersion;
    protected boolean advertisingOptOut;
    /**
     * Only while this is true does a transport failure in execute set the fallback flag and raise
     * ServerNetworkingException instead of a plain IOException.
     */
    private boolean proxyEnabled = false;

    public AbstractBackendCommunication(String restUrl, String fallbackRestUrl, String devFallbackRestUrl, String apiKey,
                                        String userAgent, Context context, boolean advertisingOptOut) {
        // Fails fast on empty apiKey or userAgent, since apiKey is part of every signature and
        // userAgent is sent on every request.
        Assert.hasText(apiKey, "apiKey must not be empty");
        Assert.hasText(userAgent, "userAgent must not be empty");
        this.context = context;
        this.restUrl = restUrl;
        this.fallbackRestUrl = fallbackRestUrl;
        this.devFallbackRestUrl = devFallbackRestUrl;
        // The package name doubles as the app id; it is signed and sent as appId in
        // addCommonParams.
        this.appId = context.getPackageName();
        this.apiKey = apiKey;
        // The sent User-Agent carries a trailing " gzip" token, in addition to the Accept-Encoding
        // header that execute adds.
        this.userAgent = userAgent + " gzip"; // Add gzip support property
        // Read once, so the choice between development and production fallback URLs is fixed for
        // the life of this instance.
        this.isDevBackend = Utils.isDevBackendEnabled(context);

        this.advertisingOptOut = advertisingOptOut;

        this.eventUrl = Utils.getBackendUrl(context, REST_EVENT_DEV_URL, REST_EVENT_PROD_URL, 2);

        // Any failure reading package info leaves appVersion empty rather than aborting
        // construction, so requests then send an empty appVersion parameter.
        try {
            this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            com.cybeto.sdk.common.util.Logger.debug(TAG, "Failed to get app version" + e.getMessage());
            this.appVersion = "";
        }

        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, SEND_TIMEOUT_MS); // Timeout Limit
        HttpConnectionParams.setSoTimeout(httpParameters, SEND_TIMEOUT_MS); // Socket Timeout
        httpClient = new DefaultHttpClient(httpParameters);

        // Response interceptor: it scans each element of the entity's Content-Encoding header and,
        // on the first one named gzip in any case, swaps in a decompressing wrapper so callers
        // read plain text.
        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                // Responses without a body, such as some error or empty replies, pass through
                // unchanged.
                if (entity == null) {
                    return;
                }
                Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    HeaderElement[] codecs = ceheader.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        if ("gzip".equalsIgnoreCase(codecs[i].getName())) {
                            // Returning at once ensures the entity is wrapped only one time even
                            // if gzip is listed twice.
                            response.setEntity(new GzipDecompressingEntity(entity));
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Add common params for API usage to given builder.
     * 
     * @param sb
     *            {@link StringBuilder} to append parameters
     */
    protected boolean addCommonParams(StringBuilder sb, String advertisingId, boolean doTransition)
                    throws UnsupportedEncodingException {
        // Returns true only when doTransition is set, the persisted flag says not yet
        // transitioned, and an advertising id is present; every other path returns false.
        boolean res = false;
        long timestamp = System.currentTimeMillis();

        String adId = advertisingId;
        String androidId = "";

        // Signed value is appId, apiKey, timestamp and then one device id, concatenated without
        // separators. For example appId "a", key "k", ts 5 and id "x" sign "ak5x".
        StringBuilder valueToSign = new StringBuilder(100);
        valueToSign.append(appId);
        valueToSign.append(apiKey);
        valueToSign.append(timestamp);

        // With doTransition, a missing advertising id always sets the transition flag to false and
        // falls back to the Android id. If the flag is false and an advertising id exists, it
        // signs that id, also sends the Android id, and reports true without changing the flag.
        if (doTransition) {
            if (this.isTransitionedToADID()) {
                if (Utils.hasText(adId)) {
                    valueToSign.append(adId);
                } else {
                    androidId = Utils.getAndroidId(context);
                    valueToSign.append(androidId);
                    this.setTransitionedToADID(false);
                }
            } else {
                if (Utils.hasText(adId)) {
                    valueToSign.append(adId);
                    androidId = Utils.getAndroidId(context);
                    res = true; // Transition is possible; the caller decides whether to switch the flag.
                } else {
                    androidId = Utils.getAndroidId(context);
                    valueToSign.append(androidId);
                    this.setTransitionedToADID(false);
                }
            }
        } else {
            // Without doTransition, androidId stays empty, so any Android id used here travels in
            // the advertisingId parameter rather than the androidId parameter.
            if (this.isTransitionedToADID()) {
                if (Utils.hasText(adId)) {
                    valueToSign.append(adId);
                } else {
                    adId = Utils.getAndroidId(context);
                    valueToSign.append(adId);
                }
            } else {
                adId = Utils.getAndroidId(context);
                valueToSign.append(adId);
            }
        }

        // Both ids empty means nothing identifies the device, so the method throws before
        // appending anything to sb.
        if (!Utils.hasText(adId) && !Utils.hasText(androidId)) {
            throw new RuntimeException("Failed to get A id");
        }

        String signature = Utils.encodeToSha1(valueToSign.toString());

        // Parameters start with "&", so the caller must already have written the "?" and may add
        // more after these.
        sb.append("&ts=").append(timestamp);
        sb.append("&s=").append(signature);
        sb.append("&appId=").append(appId);
        sb.append("&appVersion=").append(appVersion);
        sb.append("&platform=").append(platform);
        sb.append("&lv=").append("2.1");
        sb.append("&lc=").append(Utils.getLanguageCode());
        sb.append("&osv=").append(Build.VERSION.RELEASE);
        // Only the device model is URL-encoded; the other values are appended as they are.
        sb.append("&dm=").append(URLEncoder.encode(Build.MODEL, "UTF-8"));

        // The opt-out flag is sent only together with an advertising id, never on its own.
        if (Utils.hasText(adId)) {
            sb.append("&advertisingId=").append(adId);
            sb.append("&advertisingOptOut=").append(advertisingOptOut);
        }

        if (Utils.hasText(androidId)) {
            sb.append("&androidId=").append(androidId);
        }
        sb.append("&wifi=").append(Utils.networkState(context));
        sb.append("&jb=").append(Utils.isRooted());

        return res;
    }

    /**
     * An absent key reads as true, so a fresh install counts as already transitioned to the
     * advertising id.
     */
    protected boolean isTransitionedToADID() {
        SharedPreferences sp = context.getSharedPreferences("Bee7CommConf", 0);
        return sp.getBoolean("Bee7_TransitionToADID_Done", true);
    }

    protected void setTransitionedToADID(boolean transition) {
        SharedPreferences sp = context.getSharedPreferences("Bee7CommConf", 0);
        // commit writes synchronously, so a read of the flag right after this call sees the new
        // value.
        sp.edit().putBoolean("Bee7_TransitionToADID_Done", transition).commit();
    }

    /**
     * Ping always uses restUrl and never the fallback URL. An "OK" body in any case clears the
     * fallback flag; any other body sets it. A transport failure or non-2xx status leaves the flag
     * as execute set it.
     */
    public void sendPingRequest() {
        String url = restUrl + "/rest/event/ping/default";

        // The retry interval timestamp is saved before sending, so it is recorded even when the
        // ping fails.
        SharedPreferencesHelper.saveDefaultHttpRetryIntervalTimestamp(context);

        HttpGet request = new HttpGet(url);
        try {
            Logger.debug(TAG, "Sending ping request");
            HttpResponse response = this.execute(request);
            String result = EntityUtils.toString(response.getEntity());
            Logger.debug(TAG, "Ping response: " + result);
            if (result.equalsIgnoreCase("OK")) {
                Logger.debug(TAG, "Ping: Resetting to https url");
                SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, false);
            } else {
                Logger.debug(TAG, "Ping: Response was not OK, setting fallback url flag");
                SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
            }
        } catch (ServerNetworkingException e) {
            Logger.debug(TAG, "ping: Https exception");
        } catch (IOException e) {
            Logger.debug(TAG, "ping: IO exception");
        }
    }

    /**
     * Send tracking events to REST API.
     *
     * @param events tracking events to send
     * @throws JSONException
     * @throws IOException
     */
    public void sendTrackingEvents(Collection<TrackingEvent> events, String advertisingId, String appType, boolean urlFallback) throws JSONException, IOException {

        // Reference time for the relative offset, p3 and p4 values below; it is taken before the
        // loop so all events share it.
        long timestamp = System.currentTimeMillis();

        String adId = advertisingId;

        // Same choice as addCommonParams without transition: the Android id takes the advertising
        // id's place when not transitioned or when the advertising id is empty.
        if (isTransitionedToADID()) {
            if (!Utils.hasText(adId)) {
                adId = Utils.getAndroidId(context);
            }
        } else {
            adId = Utils.getAndroidId(context);
        }

        // building up the JSON payload
        JSONArray eventsJ = new JSONArray();

        for (TrackingEvent te : events) {

            // Events with a null or empty lv are left out of the payload; if all are skipped the
            // body is an empty array "[]".
            if (te.getLv() == null || te.getLv().isEmpty()) { // We can skip sending invalid events.
                continue;
            }

            JSONObject eventJ = new JSONObject();
            eventJ.put("seqNum", te.getSequenceNumber());
            if (Utils.hasText(te.getReportingId())) {
                eventJ.put("reportingId", te.getReportingId());
            }
            eventJ.put("advertisingId", adId); // In case adId was empty from beginning, sending android Id
            eventJ.put("publisherId", te.getPublisherId());
            eventJ.put("advertiserId", te.getAdvertiserId());
            eventJ.put("appVersion", te.getAppVersion());
            eventJ.put("lv", te.getLv());
            eventJ.put("osv", te.getOsv());
            eventJ.put("dm", te.getDm());
            eventJ.put("type", te.getType());
            eventJ.put("wifi", te.getNetwork());
            eventJ.put("jb", te.isRooted());
            // Offset is the event time minus the send time, so events in the past give negatives:
            // an event at 9000 sent at 10000 gives -1000.
            eventJ.put("offset", te.getTimestamp() - timestamp);
            if (Utils.hasText(te.getParameter1())) {
                eventJ.put("p1", te.getParameter1());
            }
            if (Utils.hasText(te.getParameter2())) {
                eventJ.put("p2", te.getParameter2());
            }
            // For the two session event types p3 and p4 hold times and are sent relative to the
            // send time like offset; for other types they are sent unchanged.
            if (te.getType().equals(TrackingEventHelper.EventType.CLIENT_PUBLISHER_SESSION.toString()) || te.getType().equals(TrackingEventHelper.EventType.CLIENT_ADVERTISER_SESSION.toString())) {
                eventJ.put("p3", te.getParameter3() - timestamp);
                eventJ.put("p4", te.getParameter4() - timestamp);
            } else {
                eventJ.put("p3", te.getParameter3());
                eventJ.put("p4", te.getParameter4());
            }
            if (Utils.hasText(te.getParameter5())) {
                eventJ.put("p5", te.getParameter5());
            }
            if (Utils.hasText(te.getParameter6())) {
                eventJ.put("p6", te.getParameter6());
            }
            if (Utils.hasText(te.getData())) {
                eventJ.put("data", te.getData());
            }
            if (Utils.hasText(te.getServingId())) {
                eventJ.put("servingId", te.getServingId());
            }
            // Zero or negative campaign ids and values of -1 or less for lo, lu, lx and ly mean
            // absent and are left out.
            if (te.getCampaignId() > 0) {
                eventJ.put("campaignId", te.getCampaignId());
            }
            if (te.getLo() > -1) {
                eventJ.put("lo", te.getLo());
            }
            if (te.getLu() > -1) {
                eventJ.put("lu", te.getLu());
            }
            if (te.getLx() > -1) {
                eventJ.put("lx", te.getLx());
            }
            if (te.getLy() > -1) {
                eventJ.put("ly", te.getLy());
            }
            eventsJ.put(eventJ);
        }

        String jsonBody = eventsJ.toString();

        // Read after execute may have set the fallback flag, so a retry picks the fallback event
        // URL.
        String restUrl = getEventRestUrl();

        StringBuilder sb = new StringBuilder(300);
        sb.append(restUrl);
        sb.append("/rest/event/v3/events/?");
        // Called without transition, so its return value is always false here and the transition
        // flag is left as it is.
        addCommonParams(sb, advertisingId, false);
        sb.append("&appType=").append(appType);
        String url = sb.toString();

        HttpPost request = new HttpPost(url);

        this.setJsonBody(request, jsonBody);

        Logger.debug(TAG, "Sending tracking events to {0} with body {1}", url, jsonBody);

        try {
            HttpResponse response = this.execute(request);
            // Any non-2xx status has already thrown HttpResponseException from execute; consuming
            // the entity releases the connection for reuse.
            response.getStatusLine().getStatusCode();
            EntityUtils.consume(response.getEntity());
        } catch (ServerNetworkingException e) {
            // On the retry itself, a second failure is turned into a plain IOException, so at most
            // two attempts are made.
            if (urlFallback) {
                throw new IOException();
            }
            Logger.debug(TAG, "Https exception, retrying with fallback url");
            // The recursive call rebuilds the whole request, including a new timestamp and
            // signature, against the fallback event URL.
            this.sendTrackingEvents(events, advertisingId, appType, true);
            return;
        }

        Logger.debug(TAG, "Sent tracking events to {0}", url);
    }

    protected void addGzipAcceptance(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }

    protected void setJsonContentType(HttpRequest request) {
        request.setHeader("Content-Type", "application/json");
    }

    /**
     * The content type is always set, but an empty or null JSON string leaves the request without
     * a body.
     */
    protected void setJsonBody(HttpEntityEnclosingRequest request, String json) throws UnsupportedEncodingException {
        this.setJsonContentType(request);
        if (Utils.hasText(json)) {
            StringEntity body = new StringEntity(json, "UTF-8");
            request.setEntity(body);
        }
    }

    protected String getTestVendorId() {
        return this.testVendorId;
    }

    /**
     * Defaults to treating any non-2xx status as an error.
     */
    protected HttpResponse execute(HttpUriRequest request) throws IOException, ServerNetworkingException {
        return this.execute(request, true);
    }

    /**
     * Adds gzip acceptance and User-Agent to every request, then runs it on the shared client. Any
     * client exception becomes ServerNetworkingException when online with proxy enabled, after
     * turning on the persisted fallback flag, and IOException otherwise.
     */
    protected HttpResponse execute(HttpUriRequest request, boolean checkResponseCodeAndThrow) throws IOException, ServerNetworkingException {
        this.addGzipAcceptance(request);
        request.setHeader("User-Agent", getUserAgent());
        Logger.debug(TAG, "REST {0}...", request.getMethod());
        HttpResponse response;
        try {
            response = httpClient.execute(request);
        }
        catch (Exception e) {
            Logger.error(TAG, e, "Exception: " + e.getMessage());
            if (Utils.isOnline(context) && isProxyEnabled()) {
                SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
                throw new ServerNetworkingException(e);
            } else {
                throw new IOException(e);
            }
        }
        int responseCode = response.getStatusLine().getStatusCode();
        Logger.debug(TAG, "REST {0} response code {1} with reason: {2}", request.getMethod(),
                        responseCode, response.getStatusLine());
        if (checkResponseCodeAndThrow) {
            // A status outside 200 to 299 has its body consumed and is thrown as
            // HttpResponseException, which is an IOException, so callers catching IOException also
            // see HTTP errors.
            if (responseCode < 200 || responseCode >= 300) {
                EntityUtils.consume(response.getEntity());
                throw new HttpResponseException(responseCode, "Error in response: "
                                + response.getStatusLine());
            }
        }
        return response;
    }

    /**
     * Decodes as UTF-8 when the response names no charset; a gzip body has already been unwrapped
     * by the interceptor.
     */
    protected String getStringBody(HttpResponse response) throws ParseException, IOException {
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    /**
     * Throws JSONException when the body is not a JSON object, such as an array or plain text.
     */
    protected JSONObject getJsonBody(HttpResponse response) throws ParseException, IOException, JSONException {
        String responseBody = getStringBody(response);
        return new JSONObject(responseBody);
    }

    /**
     * Flag is read from shared preferences on each call, so a change by ping or execute takes
     * effect on the next request.
     */
    public String getRestUrl() {
        if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
            return this.isDevBackend ? devFallbackRestUrl : fallbackRestUrl;
        } else {
            return restUrl;
        }
    }

    public String getEventRestUrl() {
        if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
            return this.isDevBackend ? REST_EVENT_DEV_FALLBACK_URL : REST_EVENT_PROD_FALLBACK_URL;
        } else {
            return eventUrl;
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Test mode depends only on whether a non-empty testVendorId has been set.
     */
    public boolean isTestModeEnabled() {
        return Utils.hasText(this.testVendorId);
    }

    public void setTestVendorId(String testVendorId) {
        this.testVendorId = testVendorId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    /**
     * Gzip HTTP entity wrapper.
     * 
     *
     */
    private static class GzipDecompressingEntity extends HttpEntityWrapper {

        /**
         * Wraps an entity whose body is gzip-compressed, as chosen by the response interceptor.
         */
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException {
            // Each call opens a new decompressing stream over the wrapped content.
            return new GZIPInputStream(super.getContent());
        }

        @Override
        public long getContentLength() {
            // The decompressed size is not known from the compressed length, so -1 reports the
            // length as unknown.
            return -1;
        }
    }
}

/*
 * Builds and sends the advertiser configuration request to the backend and returns the parsed JSON
 * body. Utils.getBackendUrl picks the base URL from the development and production addresses, and
 * the fallback proxy addresses are passed to the shared base class. fetchConfig appends the common
 * parameters, the last response timestamp and, in test mode, a test vendor id, then posts the
 * request. A 404 becomes RejectedException, and a networking failure is retried once with
 * urlFallback set to true.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.ServerNetworkingException;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

final class AdvertiserBackendCommunication extends AbstractBackendCommunication {
    private static final String REST_DEV_URL = "https://dev-api.example";
    private static final String REST_PROD_URL = "https://api.example";
    private static final String REST_PROD_FALLBACK_URL = "https://api-proxy.example";
    private static final String REST_DEV_FALLBACK_URL = "https://dev-proxy.example";

    public AdvertiserBackendCommunication(Context context, String apiKey, String userAgent,
            boolean advertisingOptOut) {
        super(Utils.getBackendUrl(context, REST_DEV_URL, REST_PROD_URL, 1),
                REST_PROD_FALLBACK_URL, REST_DEV_FALLBACK_URL, apiKey, userAgent, context,
                advertisingOptOut);
    }

    public JSONObject fetchConfig(String advertisingId, long lastConfigTimestamp,
            boolean urlFallback) throws IOException, RejectedException, JSONException {
        long timestamp = System.currentTimeMillis();
        String stringToEncode = getAppId() + getApiKey() + timestamp + advertisingId;
        Utils.encodeToSha1(stringToEncode);

        StringBuilder builder = new StringBuilder(getRestUrl());
        builder.append("/rest/advertiser/v1/devices/?");
        // The returned flag is recorded as transitioned only after a 2xx response below.
        boolean transitionedToADID = super.addCommonParams(builder, advertisingId, true);
        builder.append("&lastResponseTs=").append(lastConfigTimestamp);
        if (isTestModeEnabled()) {
            builder.append("&testVendorId=" + super.getTestVendorId());
        }
        String url = builder.toString();
        HttpPost httpPost = new HttpPost(url);

        Logger.debug(TAG, "Fetching configuration from {0}...", url);
        HttpResponse response;
        try {
            response = this.execute(httpPost);
            int responseCode = response.getStatusLine().getStatusCode();
            // Only a 2xx status with the flag set marks the transition, so a 204 counts and a 300
            // does not.
            if (responseCode >= 200 && responseCode < 300 && transitionedToADID) {
                super.setTransitionedToADID(true);
            }
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 404) {
                throw new RejectedException();
            }
            throw e;
        } catch (ServerNetworkingException e) {
            // The retry passes true, so a second networking failure ends as a plain IOException
            // instead of recursing again.
            if (urlFallback) {
                throw new IOException();
            } else {
                Logger.debug(TAG, "Https exception, retrying with fallback url");
                return fetchConfig(advertisingId, lastConfigTimestamp, true);
            }
        }
        Logger.debug(TAG, "Fetched configuration. Response: {0}", response);
        return getJsonBody(response);
    }

    /**
     * Signals a 404 from the config endpoint, letting callers tell rejection apart from other HTTP
     * errors, which are rethrown.
     */
    public static class RejectedException extends Exception {
    }
}

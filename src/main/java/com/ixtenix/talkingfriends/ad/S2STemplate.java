/*
 * Keeps ad setup templates as HTML files in the app's private files folder, one file per type,
 * provider and version, and fetches a gzipped copy over HTTP when the file is missing.
 * makeS2STemplate hands out one shared instance per file name from a static map guarded by that
 * map's monitor. getContent reads the file if it exists; otherwise it queues a download and
 * returns null, so callers poll again later. download allows one outstanding job per instance,
 * counted in nDownloads and run on the instance's own handler thread. HttpDownloader tries each
 * configured base URL in order until one succeeds.
 */
package com.ixtenix.talkingfriends.ad;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ixtenix.funnetworks.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.springframework.util.FileCopyUtils;

/**
 * This object knows its own template, downloads it, etc. To avoid simultaneous
 * or repeated downloads, it keeps a synchronised static hash table of
 * templates. One can obtain an instance of this class for a given type of a
 * template by calling the makeS2STemplate() static method.
 * 
 * Downloads are queued on a dedicated handler thread, and all modification of
 * the nDownloads variable is kept in synchronised blocks.
 * Synchronisation of templates happens via the 'templates' monitor, obtained by
 * a synchronized statement.
 */
public class S2STemplate {
    private static final String TAG = S2STemplate.class.getName();	
    /**
     * These three values build the file name and are fixed after construction.
     */
    private String type, adProvider, version;
    /**
     * Each instance owns a looper thread, so its download jobs run one after another and never
     * block the caller of getContent.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    // Protect nDownloads by synchronising
    private int nDownloads;

    /**
     * getContent treats the existence of this path as a regular file as "template available".
     */
    private File templateFile;

    // Access this variable only holding the monitor 'templates'.
    // The templates table contains all the templates created so far:
    // maps from template file name to S2STemplate instance.
    private static Map<String, S2STemplate> templates
            = new HashMap<String, S2STemplate>();

    /**
     * Starts the worker thread, then resolves templateFile under a "com.ixtenix.s2s" folder of the
     * activity's files directory, throwing IOException if that folder can't be made; go through
     * makeS2STemplate so each file name has one instance and one download counter.
     */
    S2STemplate(String type, String adProvider, String version)
            throws IOException {

        handlerThread = new HandlerThread(
                "s2s-template-download-q-" + this.hashCode());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        this.type = type;
        this.adProvider = adProvider;
        this.version = version;

        File folder = new File(AdManager.getAdManagerCallback().getActivity().
                getFilesDir(), "com.ixtenix.s2s");
        // mkdirs also returns false when the folder already exists, so success is judged by
        // isDirectory instead.
        folder.mkdirs();

        if (!folder.isDirectory()) {
            throw new IOException("Couldn't create folder " + folder);
        }

        templateFile = new File(folder, makeFileName());
        Log.d(TAG, "templateFile = " + templateFile);
    }


    /**
     * Synchronised get-or-make-and-get method.
     */
    static S2STemplate makeS2STemplate(String type, String adProvider,
            String version) throws IOException {

        // Holding the map's monitor across get and put makes lookup and creation one step, so two
        // threads asking for the same triple get the same instance.
        synchronized (templates) {

            S2STemplate result =
                    templates.get(makeFileName(type, adProvider, version));
            if (result == null) {
                result = new S2STemplate(type, adProvider, version);
                templates.put(makeFileName(type, adProvider, version), result);
            }

            return result;
        }
    }

    private static String makeFileName(String type, String adProvider,
            String version) {

        // Example: type "banner", provider "p" and version "2" give "setup.banner-p.2.html".
        StringBuilder result = new StringBuilder();

        result.append("setup");
        result.append('.');
        result.append(type);
        result.append('-');
        result.append(adProvider);
        result.append('.');
        result.append(version);
        result.append(".html");

        return result.toString();
    }

    private String makeFileName() {
        return makeFileName(type, adProvider, version);
    }


    /**
     * The nDownloads check and increment share the instance lock, so at most one job is queued or
     * running; the job decrements in a finally block, so even a failed download lets a later
     * getContent start another.
     */
    private void download() {

        synchronized (this) {
            Log.d(TAG, "nDownloads = " + nDownloads);
            if (nDownloads > 0) {
                return;
            }
            nDownloads++;
        }

        handler.post(new Runnable() {
            public void run() {

                try {
                    // Runs on handlerThread, not on the thread that called getContent.
                    new S2STemplate.HttpDownloader().download();
                } finally {
                    synchronized(S2STemplate.this) {
                        nDownloads--;
                    }
                }
            }
        });
    }


    /**
     * Returns the template text, or null while a download is pending, when the file is missing
     * (which starts a download) or when reading fails.
     */
    String getContent() {

        synchronized (this) {
            // A positive counter means the worker may still be writing the file, so null is
            // returned rather than reading it.
            if (nDownloads > 0) {
                return null;
            }
            if (!templateFile.exists() || !templateFile.isFile()) {
                download();
                return null;
            }
        }

        Log.d(TAG, "Got the template = " + templateFile);

        String result = null;

        try {
            result = Util.readText(new FileInputStream(templateFile));
        } catch (IOException e) {

            synchronized (this) {
                // Deleting an unreadable file makes the next call see it missing and download a
                // fresh copy.
                templateFile.delete();
            }
        }

        return result;
    }


    private abstract class Downloader {
        abstract void download();
    }


    /**
     * Copies the bundled asset "s2s/" plus the file name into templateFile; an IOException is
     * swallowed, leaving the file absent.
     */
    private class AssetDownloader extends Downloader {

        void download() {

            try {
                FileCopyUtils.copy(
                        Util.openAsset("s2s/" + makeFileName(),
                                AdManager.getAdManagerCallback().getActivity()),
                        new FileWriter(templateFile));
                Log.d(TAG, "Copied " + templateFile);
            } catch (IOException e) {
            }
        }
    }


    private class HttpDownloader extends Downloader {

        void download() {

            // A null list does nothing, so the file stays missing and the next getContent queues
            // another attempt.
            List<String> urls =
                    AdManager.getAdManagerCallback().
                    getAdManager().getS2STemplateURLs();


            if (urls != null) {

                for (String url : urls) {
                    if (downloadFrom(url)) {
                        break;
                    }
                }
            }
        }


        /**
         * The file name plus ".gz" is appended straight to baseURL, so a base URL must end in "/":
         * ".../s2s/" gives ".../s2s/setup.banner-p.2.html.gz". Returns true only after a 200
         * response with a body is gunzipped and written.
         */
        boolean downloadFrom(String baseURL) {

            StringBuilder sb = new StringBuilder(baseURL);
            sb.append(makeFileName() + ".gz");

            HttpClient httpclient = new DefaultHttpClient();

            try {
                HttpParams httpParams = httpclient.getParams();
                // Connect and socket timeouts both use AD_REFRESH_TIMEOUT, narrowed from long to
                // int milliseconds.
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        (int)AdManager.AD_REFRESH_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams,
                        (int)AdManager.AD_REFRESH_TIMEOUT);

                String url = sb.toString();
                Log.d(TAG, "url = " + sb);
                HttpResponse response = httpclient.execute(new HttpGet(url));

                StatusLine statusLine = response.getStatusLine();
                Log.d(TAG, "statusLine = " + statusLine);

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    HttpEntity entity = response.getEntity();

                    if (entity != null) {

                        try {
                            // The whole compressed body is buffered in memory before it is
                            // decompressed.
                            byte[] byteEntity = EntityUtils.toByteArray(entity);
                            if (byteEntity != null) {
                                GZIPInputStream is = new GZIPInputStream(
                                        new ByteArrayInputStream(
                                                byteEntity));

                                try {
                                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                                    try {
                                        byte[] buf = new byte[16 * 1024];
                                        for (;;) {
                                            // Reads 16 KiB chunks until read returns -1 at end of
                                            // stream.
                                            int inputBytes = is.read(
                                                    buf, 0, buf.length);
                                            if (inputBytes == -1) break;
                                            os.write(buf, 0, inputBytes);
                                        }

                                        // The bytes are decoded as UTF-8, while FileWriter writes
                                        // the string in the platform default charset.
                                        String content = os.toString("UTF-8");
                                        Log.d(TAG, "content = " + content);
                                        FileCopyUtils.copy(content,
                                                new FileWriter(templateFile));
                                        Log.d(TAG, "Copied " + templateFile);
                                    } finally {
                                        os.close();
                                    }
                                } finally {
                                    is.close();
                                }

                                return true;
                            }

                        } finally {
                            // Consumes any rest of the entity so its connection is released, even
                            // when decompression throws.
                            entity.consumeContent();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a body that is not gzip, ends here and yields false, so
                // the next URL is tried.
                Log.e(TAG, "" + e);
            } finally {
                // Each attempt builds and shuts down its own client.
                httpclient.getConnectionManager().shutdown();
            }
            return false;
        }
    }
}

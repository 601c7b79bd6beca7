/*
 * Records analytics events as JSON objects in a local log file and uploads the accumulated log to
 * a remote endpoint. logEvent filters by group, then on a single-thread executor builds each event
 * from a sequence number, network state and caller properties, and appends it through
 * storeEventLog. storeEventLog does the file reads and writes on the UI thread while the worker
 * thread waits. publishEvents, also queued on the executor, reads the log, adds a signed query
 * string, POSTs the array and clears the log on HTTP 200. Session start and end times kept in
 * shared preferences let startSession report the previous session's length.
 */
package com.ixtenix.funnetworks.tracker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker implements NonObfuscatable, EventListener {
    private static final String URL = "http://apps.example/rest/data/1/events";

    private static final String FILE_NAME = "EventTrackerLog";
    private static final String PREFS_EVENT_TRACKER_KEY = "prefsEventTrackerKey";
    private static final String PREFS_SESSION_START_KEY = "prefsSessionStartKey";
    private static final String PREFS_SESSION_END_KEY = "prefsSessionEndKey";

    private static final String SEQ_NUM_PREFERENCE = "seqNumPreference";
    private static final String REWARDED_PUSH_REQUEST = "rewardedPushRequest";

    /**
     * Groups in this list are always logged; any other group is logged only when it appears in
     * activeEventGroups of the stored grid response.
     */
    private static final String[] permanentEvents = { "session", "gc", "bee7", "source", "game-features",
            "button-click", "purchase" };

    /**
     * After an append, a log holding more than this many events triggers publishEvents, e.g. 11
     * events publish but 10 do not.
     */
    private static final int MIN_EVENTS = 10;
    /**
     * An append that makes the log longer than this discards the whole log, new event included,
     * instead of storing it.
     */
    private static final int MAX_EVENTS = 500;
    private static final String SIGNATURE_MAGIC = "SIGNATURE_SECRET_PLACEHOLDER";

    /**
     * Static, so each new EventTracker replaces the activity used by every instance, including
     * tasks already queued.
     */
    private static Activity activity;

    /**
     * One thread, so logging and publishing tasks run one at a time in submit order and never read
     * or write the log concurrently.
     */
    private ExecutorService executorService;

    public EventTracker(Activity activity) {
        EventTracker.activity = activity;
        executorService = Executors.newSingleThreadExecutor();

        // Bus event types -203 and -204 are turned into tracker events in onEvent.
        EventBus.getInstance().addListener(-203, this);
        EventBus.getInstance().addListener(-204, this);
    }

    public void logEvent(final String[] event, final String... jsonProperties) {
        // The array must hold the event id at index 0 and the group id at index 1.
        logEvent(event[0], event[1], jsonProperties);
    }

    public void logEvent(final String eventId, final String groupId, final String... jsonProperties) {
        logEvent(eventId, groupId, false, jsonProperties);
    }

    /**
     * jsonProperties are alternating key/value pairs; ignoreGroups true logs the event even when
     * its group is disabled.
     */
    public void logEvent(final String eventId, final String groupId, final boolean ignoreGroups, final String... jsonProperties) {
        StringBuilder sb = new StringBuilder();

        // A disabled group drops the event, and no task is queued.
        if (!isGroupIdEnabled(groupId) && !ignoreGroups) {
            sb.append("EVENTTRACKER: logEvent: ").append(eventId).append(" won't be logged because !isGroupIdEnabled()");
        } else {
            // These groups publish the pending events immediately
            if (groupId.equals("session") || groupId.equals("gc") || groupId.equals("purchase")) {
                // The publish task is queued before this event's logging task, so the upload
                // carries earlier events only; this event waits for a later publish.
                publishEvents();
            }

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    StringBuilder sb = new StringBuilder();
                    sb.append("EVENTTRACKER: logEvent: ").append(eventId);

                    JSONObject jo = new JSONObject();

                    SharedPreferences sharedPreference = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
                    // Read and increment happen on the executor thread, so numbers rise by one per
                    // event in submission order; the counter lives in "prefs", not in the
                    // session-time file.
                    int seqNum = sharedPreference.getInt(SEQ_NUM_PREFERENCE, 0);
                    sharedPreference.edit().putInt(SEQ_NUM_PREFERENCE, seqNum + 1).commit();

                    // 0 = offline, 1 = online without wifi, 2 = wifi
                    int wifi = 0;
                    if (Util.isNetworkAvailable(activity)) {
                        if (Util.isWifiConnected(activity)) {
                            wifi = 2;
                        } else {
                            wifi = 1;
                        }
                    }

                    // rooted device check
                    boolean jb = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
                    // True only when the stored string is exactly "true".
                    boolean rp = sharedPreference.getString(REWARDED_PUSH_REQUEST, "false").equals("true");
                    long rts = System.currentTimeMillis();

                    try {
                        jo.put("seqNum", seqNum);
                        jo.put("wifi", wifi);
                        jo.put("jb", jb);
                        jo.put("rp", rp);
                        jo.put("rts", rts);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Pairs are used only when their count is even; an odd count drops every
                    // property. This first pass takes only "res", whose value must parse as an int
                    // and is stored as a long.
                    if (jsonProperties != null && jsonProperties.length % 2 == 0) {
                        for (int i = 0; i < jsonProperties.length / 2; i++) {
                            if (jsonProperties[2 * i].equals("res")) {
                                long res = Integer.parseInt(jsonProperties[2 * i + 1]);
                                try {
                                    jo.put("res", res);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    try {
                        jo.put("eid", eventId);
                        jo.put("gid", groupId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Second pass: p1, p2, p5 and data stay strings, p3 and p4 are parsed as
                    // longs, other keys are ignored, and a repeated key keeps the later value.
                    // Example: ("p1","yes","p3","42") gives p1 "yes" and p3 42.
                    if (jsonProperties != null && jsonProperties.length % 2 == 0) {
                        for (int i = 0; i < jsonProperties.length / 2; i++) {
                            try {
                                if (jsonProperties[2 * i].equals("p1")) {
                                    jo.put("p1", jsonProperties[2 * i + 1]);
                                } else if (jsonProperties[2 * i].equals("p2")) {
                                    jo.put("p2", jsonProperties[2 * i + 1]);
                                } else if (jsonProperties[2 * i].equals("p3")) {
                                    jo.put("p3", Long.parseLong(jsonProperties[2 * i + 1]));
                                } else if (jsonProperties[2 * i].equals("p4")) {
                                    jo.put("p4", Long.parseLong(jsonProperties[2 * i + 1]));
                                } else if (jsonProperties[2 * i].equals("p5")) {
                                    jo.put("p5", jsonProperties[2 * i + 1]);
                                } else if (jsonProperties[2 * i].equals("data")) {
                                    jo.put("data", jsonProperties[2 * i + 1]);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    sb.append("EVENTTRACKER: event JSON string: ").append(jo.toString());

                    // Blocks this executor thread until the log file has been read and rewritten.
                    storeEventLog(jo);
                }
            });
        }
    }

    /**
     * Reports the previous session's length once more than three minutes have passed since
     * endSession, then starts a new one. Example: start 1,000,000, end 1,600,000, now 1,900,000
     * exceeds 1,780,000, so res "600000" is logged and start becomes now; at now 1,700,000 nothing
     * changes and the session continues.
     */
    public void startSession() {
        // verify prefsSessionStartKey and prefsSessionEndKey
        SharedPreferences sp = activity.getSharedPreferences(PREFS_EVENT_TRACKER_KEY, Activity.MODE_PRIVATE);

        try {
            // getLong throws ClassCastException when the key holds another type; removing it lets
            // the reads below fall back to -1.
            sp.getLong(PREFS_SESSION_START_KEY, -1);
        } catch (ClassCastException e) {
            sp.edit().remove(PREFS_SESSION_START_KEY).commit();
        }

        try {
            sp.getLong(PREFS_SESSION_END_KEY, -1);
        } catch (ClassCastException e) {
            sp.edit().remove(PREFS_SESSION_END_KEY).commit();
        }

        long start = sp.getLong(PREFS_SESSION_START_KEY, -1);
        long end = sp.getLong(PREFS_SESSION_END_KEY, -1);
        long now = System.currentTimeMillis();

        // end > start stops a second report: after start is reset to now, the old end is earlier
        // until endSession runs again.
        if (start != -1 && end != -1 && now > (end + 3 * 60 * 1000l) && end > start) {
            logEvent(TrackerEvents.SESSION[0], TrackerEvents.SESSION[1], "res", String.valueOf(end - start));

            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(PREFS_SESSION_START_KEY, now);
            editor.commit();
        }

        // First run: only the start time is recorded.
        if (start == -1) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(PREFS_SESSION_START_KEY, now);
            editor.commit();
        }
    }

    /**
     * Pairs with startSession; only the latest end time is kept.
     */
    public void endSession() {
        activity.getSharedPreferences(PREFS_EVENT_TRACKER_KEY, Activity.MODE_PRIVATE).edit()
                .putLong(PREFS_SESSION_END_KEY, System.currentTimeMillis()).commit();
    }

    /**
     * The caller holds box's monitor while posting the UI task and then waits, which releases it;
     * the UI task can notify only after taking the monitor, so the notify cannot arrive before the
     * wait. The method is meant for the executor thread: on the UI thread the posted task would
     * run at once and notify before the wait.
     */
    final private void storeEventLog(final JSONObject newEvent) {
        final class EventLogBox {
            String logText;
            JSONArray events = new JSONArray();
        }
        final EventLogBox box = new EventLogBox();

        synchronized (box) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        box.logText = Util.loadData(activity, FILE_NAME);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        synchronized (box) {
                            box.notify();
                        }
                    }
                }
            });

            try {
                box.wait();
            } catch (InterruptedException e1) {
            }
        }

        try {
            // A missing or empty file starts a new array; unparsable content also leaves the empty
            // array, so the stored log is replaced by the new event alone.
            if (box.logText != null && !box.logText.equals("")) {
                box.events = new JSONArray(box.logText);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        box.events.put(newEvent);

        /*
         * If the LOG is bigger than MAX_EVENTS then we will just delete it and never send the data.
         */
        if (box.events.length() > MAX_EVENTS) {
            // The clear is posted to the UI thread without waiting for it.
            clearEventLog();
        } else {
            synchronized (box) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Rewrites the whole file with every event, including the new one.
                            Util.storeData(activity, FILE_NAME, box.events.toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            synchronized (box) {
                                box.notify();
                            }
                        }
                    }
                });

                try {
                    box.wait();
                } catch (InterruptedException e1) {
                }
            }

            /*
             * If we have more than MIN_EVENTS we will send the events to the server.
             */
            if (box.events.length() > MIN_EVENTS) {
                publishEvents();
            }
        }
    }

    /**
     * Writes an empty string, which getEvents and storeEventLog both treat as no events.
     */
    private void clearEventLog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Util.storeData(activity, FILE_NAME, "");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the executor so it never overlaps an append; an empty log sends nothing.
     */
    public void publishEvents() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                String url = null;
                String events = "";

                try {
                    events = getEvents();

                    if (!events.equals("")) {
                        StringBuilder urlString = new StringBuilder(URL);
                        urlString.append("/?");

                        String timestamp = String.valueOf(System.currentTimeMillis());

                        // signature
                        String stringToSign = Util.getUniqueUserID(activity) + timestamp + SIGNATURE_MAGIC;
                        String signature = Util.calculateHash(stringToSign);
                        urlString.append("s=" + signature);

                        // timestamp
                        urlString.append("&ts=" + timestamp);

                        // reporting id
                        String reportingID = getReportingID();

                        if (reportingID != null && !reportingID.equals("")) {
                            // Added only when the stored grid response has a non-empty reporting
                            // id.
                            urlString.append("&reportingId=" + getReportingID());
                        }

                        // uid
                        urlString.append("&uid=" + Util.getUniqueUserID(activity));

                        // platform
                        urlString.append("&platform=" + FunNetworks.getGridUrl().substring(FunNetworks.getGridUrl().lastIndexOf("/") + 1));

                        // app id
                        urlString.append("&appId=" + activity.getPackageName());

                        // app version
                        urlString.append("&appVersion=" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);

                        // pid
                        SharedPreferences sp = activity.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
                        String pid = sp.getString("bsb_pid", null);

                        if (pid != null) {
                            // pid is the only parameter that is URL-encoded here.
                            urlString.append("&pid=" + URLEncoder.encode(pid));
                        }

                        url = FunNetworks.resolveUrlForContext(urlString.toString(), activity);

                        HttpClient httpclient = new DefaultHttpClient();
                        try {
                            HttpPost httppost = new HttpPost(url);
                            httppost.setHeader("Content-Type", "application/json");

                            // The body is the JSON array text from getEvents, sent as UTF-8.
                            httppost.setEntity(new StringEntity(events, "UTF-8"));
                            response = httpclient.execute(httppost);

                            try {
                                StatusLine statusLine = response.getStatusLine();
                                int statusCode = statusLine.getStatusCode();

                                StringBuilder sb = new StringBuilder();
                                sb.append("EVENTTRACKER: publishEvents: status = ").append(statusLine);
                                sb.append(", url = ").append(url);
                                sb.append(", events = ").append(events);

                                // Any other status or an I/O error keeps the log for the next
                                // attempt. UI tasks run in posting order, so this clear finishes
                                // before the next append's read.
                                if (statusCode == HttpStatus.SC_OK) {
                                    clearEventLog();
                                }
                            } finally {
                                // Consuming the body releases the connection before the manager
                                // shuts down in the outer finally.
                                HttpEntity entity = response.getEntity();
                                if (entity != null) {
                                    entity.consumeContent();
                                }
                            }
                        } finally {
                            httpclient.getConnectionManager().shutdown();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the log on the UI thread with the same wait/notify handshake as storeEventLog and
     * re-serialises it through JSONArray, so unparsable content yields "" and no upload.
     */
    private String getEvents() {
        try {
            final class LogTextBox {
                String logText;
            }
            final LogTextBox box = new LogTextBox();

            synchronized (box) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            box.logText = Util.loadData(activity, FILE_NAME);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            synchronized (box) {
                                box.notify();
                            }
                        }
                    }
                });

                try {
                    box.wait();
                } catch (InterruptedException e1) {
                }
            }

            if (box.logText != null && !box.logText.equals("")) {
                return new JSONArray(box.logText).toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns "" when the grid response cannot be read or has no reporting id.
     */
    private String getReportingID() {
        String reportingId = "";

        try {
            // "jsonResponse" is the same stored object that isGroupIdEnabled reads.
            GridResponse grid = Util.readJsonObject(activity, "jsonResponse", GridResponse.class);

            if (grid.reportingId == null) {
                reportingId = "";
            } else {
                reportingId = grid.reportingId;
            }
        } catch (IOException e) {
        }

        return reportingId;
    }

    /**
     * Permanent groups pass without reading storage; others need a readable grid response listing
     * the group, and any failure returns false.
     */
    private boolean isGroupIdEnabled(final String groupId) {
        if (Arrays.asList(permanentEvents).contains(groupId)) {
            return true;
        } else {
            try {
                GridResponse grid = Util.readJsonObject(activity, "jsonResponse", GridResponse.class);

                if (grid != null && grid.activeEventGroups != null && grid.activeEventGroups.contains(groupId)) {
                    return true;
                } else {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Filled from the stored "jsonResponse" object; reportingId goes into upload URLs and
     * activeEventGroups enables non-permanent groups.
     */
    public static class GridResponse implements NonObfuscatable {
        public String reportingId;
        public List<String> activeEventGroups;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("(\n");
            sb.append("  reportingId = " + reportingId).append("\n");
            sb.append(")");

            return sb.toString();
        }
    }

    @Override
    public void onEvent(int eventType, Object data) {
        if (eventType == -203) {
            boolean state = ((Boolean) data).booleanValue();
            logEvent(TrackerEvents.TOGGLE_EVENT, "p1", state ? "yes" : "no");
        } else if (eventType == -204) {
            String awareness = (String) ((Pair<?, ?>) data).first;
            String details = (String) ((Pair<?, ?>) data).second;
            logEvent(TrackerEvents.DETAILS_EVENT, "p2", awareness, "data", details);
        }
    }
}

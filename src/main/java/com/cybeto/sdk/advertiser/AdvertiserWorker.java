/*
 * Runs the advertiser side of the SDK on a background executor inherited from AbstractWorker. init
 * builds the database and state store, and start builds the backend client and hands it to the
 * base class. The post* methods queue work on that executor and report results through
 * HandlerTaskFeedbackWrapper: loading the rejected flag, session and configuration, saving
 * sessions, claiming rewards in publisher apps, and queuing tracking events. A backend rejection
 * is saved to the state store and later read back into the in-memory rejected flag.
 * reportGMSFailure sends at most one GMS-failure event per five-day window, using its own backend
 * client.
 */
package com.cybeto.sdk.advertiser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.AbstractWorker;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

final class AdvertiserWorker extends AbstractWorker<AdvertiserConfiguration> {

    private static final String THREAD_NAME = "AdvertiserWorker";

    /**
     * Name of the private SharedPreferences file whose "LAST_EVENT_TS" key holds the time the
     * GMS-failure event was last sent.
     */
    private static final String PREF_GMS_EVENT = "bee7gmsevent";
    /**
     * The user agent sent to the backend, both by the shared client built in start and by the
     * one-off client in reportGMSFailure.
     */
    private static final String USER_AGENT =
            System.getProperty("http.agent") + " Bee7Advertiser/2.1";

    /**
     * Null until init runs, so the post* methods that read or write state rely on init having been
     * called first.
     */
    private AdvertiserStateStore stateStore;
    private AdvertiserBackendCommunication backendCommunication;

    /**
     * Set only inside postLoadState's background task from the stored rejected status; a rejection
     * saved by fetchNewConfig shows up here only after the next load.
     */
    private boolean rejected;

    /**
     * Creates one AdvertiserDatabase and registers it with the base class both directly and
     * through the state store, then lets the base class finish setup under the worker thread name.
     */
    public void init() {
        Logger.debug(TAG, "Init...");
        AdvertiserDatabase db = new AdvertiserDatabase(getContext(), getApiKey());
        stateStore = new AdvertiserStateStore(db);
        setDatabase(db);
        setStateStore(stateStore);
        super.init(THREAD_NAME);
    }

    @Override
    public void start() {
        Logger.debug(TAG, "Starting...");
        // The backend client takes the opt-out flag at construction time, so a later change to
        // that setting is not seen by this client.
        backendCommunication =
                new AdvertiserBackendCommunication(getContext(), getApiKey(), USER_AGENT, isAdvertisingOptOut());
        backendCommunication.setTestVendorId(getTestVendorId());
        backendCommunication.setPlatform(platform);
        backendCommunication.setProxyEnabled(isProxyEnabled());
        setBackendCommunication(backendCommunication);
        super.start();

        // advertiser app Id is current package name
        trackingEventHelper.setAdvertiserId(getContext().getPackageName());

        Logger.debug(TAG, "Started");
    }

    /**
     * Loads state from db to memory.
     */
    public void postLoadState(final TaskFeedback<Pair<RewardedSession, AdvertiserConfiguration>> feedback) {
        // Feedback is routed through the wrapper so the caller's callbacks go through the handler
        // and not straight from the executor thread.
        final HandlerTaskFeedbackWrapper<Pair<RewardedSession, AdvertiserConfiguration>> feedbackWrapper =
                new HandlerTaskFeedbackWrapper<Pair<RewardedSession, AdvertiserConfiguration>>(feedback);

        executor.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "Loading state...");

                feedbackWrapper.onStart();

                try {
                    // The rejected status is read before anything else; if that read fails,
                    // onError is called and neither the session nor the configuration is loaded.
                    rejected = stateStore.loadRejectedStatus();
                } catch (Exception e) {
                    Logger.error(TAG, e, "Error loading rejected status");
                    feedbackWrapper.onError(e);
                    return;
                }

                // When rejected, the task ends with onCancel and onFinish is never called for this
                // load.
                if (rejected) {
                    Logger.warn(TAG, "Loading state canceled: rejected");
                    feedbackWrapper.onCancel();
                } else {
                    RewardedSession session;
                    AdvertiserConfiguration config;
                    try {
                        session = stateStore.loadSession();
                        config = loadConfig();
                    } catch (Exception e) {
                        Logger.error(TAG, e, "Error loading state");
                        feedbackWrapper.onError(e);
                        return;
                    }

                    Logger.debug(TAG, "Loaded state: session={0}, config={1}", session, config);

                    // With no stored configuration the caller gets onFinish(null), and the session
                    // is dropped even if one was loaded; the tracking helper's settings are left
                    // as they were.
                    if (config == null) {
                        feedbackWrapper.onFinish(null);
                    } else {
                        // The tracking helper is configured from the loaded configuration before
                        // onFinish runs, so event settings are in place by the time the caller
                        // sees the result.
                        trackingEventHelper.setActiveGroupIds(config.getActiveEventGroups());
                        trackingEventHelper.setEventsEnabled(config.isEventsEnabled());
                        trackingEventHelper.setEventsIntervalSeconds(config.getEventsIntervalSeconds());
                        trackingEventHelper.setReportingId(config.getEventsReportingId());
                        trackingEventHelper.setEventsBatchSize(config.getEventsBatchSize());
                        feedbackWrapper.onFinish(new Pair<RewardedSession, AdvertiserConfiguration>(session, config));
                    }
                }
            }
        });
    }

    /**
     * Saves started session to db.
     */
    public void postSaveSession(RewardedSession rewardedSession) {
        // Saves with no reward, so a failed save only logs and sends no fail event.
        postSaveSession(rewardedSession, null, 0);
    }

    /**
     * Saves started session to db.
     * If saving fails and a reward is given, a reward earn fail event is sent.
     */
    public void postSaveSession(RewardedSession rewardedSession, final Reward reward, final long rewardedCampaignId) {
        // The background task saves this newly built session object rather than the argument.
        final RewardedSession session = new RewardedSession(rewardedSession);

        // The reward is rebuilt with the given campaign id, e.g. a reward for 50 points with
        // campaign 7 becomes Reward(50, appId, 7), which is what a fail event reports.
        final Reward sessionReward;
        if (reward != null) {
            sessionReward = new Reward(reward.getBee7Points(), reward.getAppId(), rewardedCampaignId);
        }  else {
            sessionReward = null;
        }

        executor.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "Saving session {0}...", session);
                try {
                    stateStore.saveSession(session);
                } catch (Exception e) {
                    String errorMsg = "Failed to save session: ";
                    // A save failure is only logged and posted as an event; the caller gets no
                    // feedback, because this method takes no TaskFeedback.
                    if (reward != null) {
                        postRewardEarnFailEvent(sessionReward, errorMsg, rewardedCampaignId);
                    }

                    Logger.error(TAG, e, errorMsg);
                    return;
                }

                Logger.debug(TAG, "Saved session");
            }
        });
    }

    /**
     * A RejectedException from the base fetch is swallowed: the rejected status is saved and null
     * is returned, while any other exception still propagates.
     */
    @Override
    protected AdvertiserConfiguration fetchNewConfig(AdvertiserConfiguration oldConfig) throws Exception {
        AdvertiserConfiguration newConfig = null;

        try {
            newConfig = super.fetchNewConfig(oldConfig);
        } catch (AdvertiserBackendCommunication.RejectedException e) {
            Logger.debug(TAG, "Rejected by backend");
            stateStore.saveRejectedStatus(true);
        }

        return newConfig;
    }

    @Override
    protected JSONObject fetchConfig(AdvertiserConfiguration oldConfig) throws Exception {
        // A missing old configuration sends timestamp 0 to the backend.
        long oldConfigTimestamp = (oldConfig == null) ? 0 : oldConfig.getConfigurationTimestamp();
        return backendCommunication.fetchConfig(getAdvertisingId(), oldConfigTimestamp, false);
    }

    @Override
    protected AdvertiserConfiguration createConfig(JSONObject configJ, long configTimestamp) throws Exception {
        return new AdvertiserConfiguration(getContext(), configJ, configTimestamp);
    }

    @Override
    public String getAdvertisingId() {
        // declaring this method only to expose method to relevant classes
        return super.getAdvertisingId();
    }

    /**
     * Compares dotted versions part by part as numbers, so "1.1.10" is newer than "1.1.6".
     */
    private static int compareVersions(String a, String b) {
        // Parts are compared by length and then as text, so the result's sign carries the ordering
        // and its size has no meaning. Example: "1.1.10" vs "1.1.6" match on "1" and "1", then
        // "10" has length 2 against 1, giving 1, so the first is newer.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing part counts as "0", so "1.2" and "1.2.0" compare equal, and "1.2" vs
            // "1.2.1" compares "0" with "1" for a negative result.
            String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
            int d = x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * Claim reward for points
     *
     * @param points         Bee7 points, the expected payout in Bee7 points
     * @param publisher      the Publisher that the data should go to
     * @param rewardStrategy the strategy used to deliver the reward
     */
    public void postClaimReward(final int points, final AdvertiserConfiguration.Publisher publisher,
                                final AbstractConfiguration.RewardStrategy rewardStrategy, final TaskFeedback<Void> feedback) {

        // The publisher is read inside the task for logging and claiming, so a null publisher
        // fails on the executor thread and, once past the logging call, reaches the caller through
        // onError.
        final HandlerTaskFeedbackWrapper<Void> feedbackWrapper = new HandlerTaskFeedbackWrapper<Void>(feedback);

        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Claiming reward in publisher {0} with points {1}...", publisher.getId(), points);
                feedbackWrapper.onStart();

                try {
                    // Any exception from claimReward, including ActivityNotFoundException when no
                    // app can open the URL, is passed to onError and onFinish is skipped.
                    claimReward(points, publisher, rewardStrategy);
                } catch (Exception e) {
                    Logger.error(TAG, e, "Error claiming reward");
                    feedbackWrapper.onError(e);
                    return;
                }

                Logger.debug(TAG, "Claimed reward");
                feedbackWrapper.onFinish(null);
            }
        });
    }

    /**
     * Claim reward for points
     *
     * @param points         Bee7 points, the expected payout in Bee7 points
     * @param publisher      the Publisher that the data should go to
     * @param rewardStrategy the strategy used to deliver the reward
     */
    protected void claimReward(final int points, final AdvertiserConfiguration.Publisher publisher,
                               final AbstractConfiguration.RewardStrategy rewardStrategy) throws ActivityNotFoundException {
        // Claim data holds this app's package name, the publisher id and the points; its JSON is
        // Base64-encoded and appended as the bee7claimdata query parameter.
        ClaimData data = prepareClaimData(points, publisher.getId());
        String dataS = data.toJson().toString();
        String dataE = Utils.encodeToBase64(dataS);
        String url = "?bee7claimdata=" + dataE;

        if (publisher.getStartUri() == null) {
            url = publisher.getId() + "://publisher" + url;

        } else {
            url = publisher.getStartUri() + url;
        }

        // Only the two LOCAL strategies reach the publisher app; SERVER_ASYNC,
        // LOCAL_REWARDING_CLICK and any other value just log or do nothing.
        switch (rewardStrategy) {
            case LOCAL_SYNC:
            case LOCAL_ASYNC:
                Logger.debug(TAG, "Prepared publisher broadcast URL: {0}", url);
                // publisher library versions up to 1.1.6 do not support the broadcast intent
                if (compareVersions(publisher.getLv(), "1.1.6") > 0) {
                    // Sent only when the publisher library version is above "1.1.6": "1.1.7"
                    // qualifies, while "1.1.6" itself does not.
                    Utils.sendRewardBroadcast(getContext(), url, publisher.getId());
                }

                // open the start uri if there is one, otherwise just open the publisher app
                if (publisher.getStartUri() != null) {
                    Utils.openUrl(getContext(), url);
                } else {
                    Utils.openApp(getContext(), publisher.getId(), "");
                }
                break;
            case SERVER_ASYNC:
                Logger.debug(TAG, "Claiming local reward with server async configuration");
                break;
            case LOCAL_REWARDING_CLICK:
                Logger.debug(TAG, "Claiming with local rewarding click");
                break;
            default:
                break;
        }
    }

    /**
     * The claim is always attributed to the running app's own package name.
     */
    protected ClaimData prepareClaimData(int points, String publisherId) {
        String appId = getContext().getPackageName();
        ClaimData data = new ClaimData(appId, publisherId, points);
        return data;
    }

    /**
     * Forward reward fail event from advertiser to Bee7
     *
     * @param reward           the reward that failed
     * @param rewardFailDesc   the failure description
     * @param rewardCampaignId the campaign id of the reward
     */
    public void postRewardEarnFailEvent(final Reward reward, final String rewardFailDesc, final long rewardCampaignId) {
        // Runs on the executor so events are added to the tracking helper on the worker thread, in
        // the order they were posted.
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addAdvertiserRewardEarnFail(reward, rewardFailDesc, rewardCampaignId);
            }
        });
    }

    /**
     * Forward reward earn event from advertiser to Bee7
     *
     * @param reward           the earned reward
     * @param rewardCampaignId the campaign id of the reward
     */
    public void postRewardEarnEvent(final Reward reward, final long rewardCampaignId) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addAdvertiserRewardEarn(reward, rewardCampaignId);
            }
        });
    }

    /**
     * Send app session event from advertiser
     *
     * @param pubAppId  the publisher id (package name)
     * @param startTime the session start time
     * @param endTime   the session end time
     */
    public void postAppSessionEvent(final String pubAppId,
                                    final long startTime,
                                    final long endTime) {

        // A start time of 0 means the session start was never recorded, so nothing is queued; the
        // end time is not checked.
        if (startTime == 0) {
            Logger.error(TAG, "Failed to fire app session event because start was not marked.");
            return;
        }

        executor.post(new Runnable() {
            @Override
            public void run() {
                trackingEventHelper.addAdvertiserAppSession(pubAppId, startTime, endTime);
            }
        });
    }

    /**
     * Returns false until postLoadState has read a rejected status of true.
     */
    public boolean isRejected() {
        return rejected;
    }

    @Override
    protected void reportGMSFailure(int error) {
        // Runs on the calling thread, not the executor, and makes a network call there when
        // online.
        SharedPreferences appPreferences = getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE);
        // 432000000 ms is 5 × 86400000 ms, that is five days; a stored 0 means the event has never
        // been sent, so the check passes.
        final long lastTs = appPreferences.getLong("LAST_EVENT_TS", 0);
        // if already sent within the last 5 days, do not send again
        if (lastTs > 0 && (System.currentTimeMillis() - lastTs) < 432000000L) {
            return;
        }

        // A failed version lookup is only logged, and the event is then sent with an empty version
        // name.
        String packageName = "unknown";
        String appVersionName = "";
        try {
            appVersionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to get app version" + e.getMessage());
        }

        // When offline nothing is sent and no timestamp is stored, so the next call tries again.
        if (Utils.isOnline(getContext())) {
            // Network type 2 marks a broadband connection and 1 any other online connection.
            int networkType = Utils.isBroadbandNetwork(getContext()) ? 2 : 1;
            final TrackingEvent te = new TrackingEvent(
                    networkType,
                    Utils.isRooted(),
                    System.currentTimeMillis(),
                    AbstractConfiguration.EventsGroup.GMS.toString(),
                    TrackingEventHelper.EventType.CLIENT_GMS_FAILED.toString(),
                    Utils.getPlatform(),
                    packageName,
                    "",
                    getContext().getPackageName(),
                    "",
                    "",
                    "",
                    getContext().getPackageName(),
                    appVersionName,
                    "2.1",
                    Build.VERSION.RELEASE,
                    Build.MODEL,
                    String.valueOf(error),
                    "",
                    0,
                    0,
                    "",
                    "",
                    0,
                    -1,
                    -1,
                    -1, -1);

            // The current time in milliseconds serves as the event's sequence number.
            te.setSequenceNumber(System.currentTimeMillis());

            final ArrayList<TrackingEvent> tes = new ArrayList<TrackingEvent>(1);
            tes.add(te);

            // A separate client is built here with opt-out passed as false, so this path does not
            // depend on the client built in start.
            AdvertiserBackendCommunication abc = new AdvertiserBackendCommunication(getContext(), getApiKey(), USER_AGENT, false);

            try {
                // The timestamp is stored only after a send that does not throw, so a failed send
                // does not start the five-day wait.
                abc.sendTrackingEvents(tes, packageName, TrackingEventHelper.AppType.ADVERTISER.toString(), false);
                // the event was sent, remember when so it is not sent again too soon
                appPreferences.edit().putLong("LAST_EVENT_TS", System.currentTimeMillis()).commit();
            } catch (Exception e) {
                Logger.error(TAG, e, "Failed to send gms failed event");
            }
        }
    }
}

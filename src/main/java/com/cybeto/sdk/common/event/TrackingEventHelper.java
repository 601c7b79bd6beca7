/*
 * Turns SDK activity such as reward earns and claims, offer impressions, video playback, app
 * sessions and service or click failures into tracking events, stores them in a local database
 * table, and uploads them in batches. Each public add method maps its arguments onto the
 * positional fields of a chain of private addEvent overloads, which fill in defaults. The last
 * overload drops the event unless events are enabled and its group is in the active set; otherwise
 * it records the network type and persists the event in a transaction. sendEventsToBackend loads
 * every stored event and uploads one batch when the batch is full, the interval has elapsed or the
 * caller forces it. After a successful upload it deletes that batch and saves the send timestamp.
 */
package com.cybeto.sdk.common.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.cybeto.sdk.common.AbstractBackendCommunication;
import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.AbstractDatabase;
import com.cybeto.sdk.common.AbstractStateStore;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.db.DatabaseExecuteCallback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.List;
import java.util.Set;

public class TrackingEventHelper {

    private static final String TAG = TrackingEventHelper.class.getName();

    /**
     * Default batch size until setEventsBatchSize overrides it; it is both the count that triggers
     * an upload and the most events sent in one request.
     */
    private static final int EVENTS_MAX_SIZE = 100;

    private final Context context;
    private final AbstractDatabase database;
    private final AbstractBackendCommunication backendCommunication;
    /**
     * Checked once at construction and copied into every event, so a later change on the device is
     * not reflected.
     */
    private final boolean rooted;
    private final AbstractStateStore stateStore;
    private final String advertisingId;

    /**
     * Starts false and activeGroupIds starts null, so nothing is stored until both setters have
     * been called with a group the event belongs to.
     */
    private boolean eventsEnabled;
    private Set<AbstractConfiguration.EventsGroup> activeGroupIds;
    /**
     * Seconds between time-based uploads, multiplied by 1000 in sendEventsToBackend; left at 0 it
     * makes the time check pass whenever the saved timestamp is not in the future.
     */
    private int eventsIntervalSeconds;
    private int eventsBatchSize = EVENTS_MAX_SIZE;

    private String advertiserId;
    private String publisherId;
    private String reportingId;
    /**
     * Mirrors whichever of setAdvertiserId or setPublisherId ran last and is written into every
     * event, separately from the per-event clientId and appId arguments.
     */
    private String appId;
    /**
     * Sent by name with every upload; it stays NONE until one of the id setters runs.
     */
    private AppType appType = AppType.NONE;
    private String appVersion;
    private String sdkVersion;


    public TrackingEventHelper(Context context, AbstractDatabase database, AbstractBackendCommunication backendCommunication, AbstractStateStore stateStore, String advertisingId) {
        this.context = context;
        this.database = database;
        this.backendCommunication = backendCommunication;
        this.rooted = Utils.isRooted();
        this.stateStore = stateStore;
        this.advertisingId = advertisingId;
        try {
            // Read from the package manager; if the lookup throws, the exception is only logged
            // and appVersion stays null in every event.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to get app version" + e.getMessage());
        }
        sdkVersion = "2.1";
    }

    public void setActiveGroupIds(Set<AbstractConfiguration.EventsGroup> activeGroupIds) {
        this.activeGroupIds = activeGroupIds;
    }

    public void setEventsIntervalSeconds(int intervalSeconds) {
        this.eventsIntervalSeconds = intervalSeconds;
    }

    public void setEventsEnabled(boolean trackingEventsEnabled) {
        this.eventsEnabled = trackingEventsEnabled;
    }

    public void setEventsBatchSize(int size) {
        this.eventsBatchSize = size;
    }

    public void setReportingId(String reportingId) {
        this.reportingId = reportingId;
    }

    /**
     * Besides storing the id, this also switches appType and appId, so calling both id setters
     * leaves the values of whichever ran last.
     */
    public void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
        this.appType = AppType.ADVERTISER;
        this.appId = advertiserId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
        this.appType = AppType.PUBLISHER;
        this.appId = publisherId;
    }

    /**
     * For an earn, clientId is the rewarding app's id and appId is this advertiser, while the
     * reward points travel in the value field.
     */
    public void addAdvertiserRewardEarn(Reward reward, long campaignId) {
        addEvent(EventType.CLIENT_EARN.toString(), AbstractConfiguration.EventsGroup.REWARD,
                reward.getAppId(), advertiserId, 0L,
                reward.getBee7Points(), "", 0L,
                "", campaignId);
    }

    public void addAdvertiserRewardEarnFail(Reward reward, String errorText, long campaignId) {
        addEvent(EventType.CLIENT_EARN_FAILED.toString(), AbstractConfiguration.EventsGroup.REWARD,
                reward.getAppId(), advertiserId, 0L,
                reward.getBee7Points(), errorText, 0L, "", campaignId);
    }

    /**
     * The session length goes into the eventRelatedId slot and the start timestamp into the pos
     * slot.
     */
    public void addAdvertiserAppSession(String pubAppId, long startTs, long lengthMs) {
        addEvent(EventType.CLIENT_ADVERTISER_SESSION.toString(),
                AbstractConfiguration.EventsGroup.ADVERTISER_SESSION,
                pubAppId, advertiserId, lengthMs,
                0, "", startTs, "", 0);
    }

    /**
     * The fallback flag is stored as the text "true" or "false" in additionalInfo.
     */
    public void addPublisherRewardClaimed(Reward reward, boolean fallback) {
        addEvent(EventType.CLIENT_CLAIM.toString(), AbstractConfiguration.EventsGroup.REWARD,
                publisherId, reward.getAppId(), 0L, reward.getBee7Points(),
                String.valueOf(fallback), 0L, "",
                reward.getCampaignId());
    }

    public void addPublisherRewardClaimedFail(Reward reward, String claimErrorText) {
        // reward might be null
        addEvent(EventType.CLIENT_CLAIM_FAILED.toString(), AbstractConfiguration.EventsGroup.REWARD,
                publisherId, reward != null ? reward.getAppId() : "",
                0L, reward != null ? reward.getBee7Points() : 0,
                claimErrorText, 0L, "",
                reward != null ? reward.getCampaignId() : 0);
    }


    /**
     * The caller's pos fills the event's eventRelatedId field, and the caller's eventRelatedId
     * fills its pos field.
     */
    public void addPublisherImpression(String advertiserId, long eventRelatedId,
                                       long pos, String servingId, long campaignId, String additionalInfo) {
        addEvent(EventType.IMPRESSION.toString(), AbstractConfiguration.EventsGroup.OFFERING,
                publisherId, advertiserId, pos,
                0, additionalInfo, eventRelatedId, servingId, campaignId);
    }

    /**
     * Goes through the full overload so the media size and button position are kept; the headline
     * becomes additionalInfo, pos becomes eventRelatedId, and pos, payload and destination are
     * left empty or zero.
     */
    public void addPublisherImpression(String advertiserId, int buttonX, int buttonY, long pos,
                                       String clickReference, long campaignId, String headline,
                                       int mediaHeight, int mediaWidth) {
        addEvent(EventType.IMPRESSION.toString(), AbstractConfiguration.EventsGroup.OFFERING,
                publisherId, advertiserId, pos,
                0, headline, 0, clickReference, campaignId, "", "", mediaHeight,
                mediaWidth, buttonX, buttonY);
    }

    /**
     * Construct and add video watched {@link TrackingEvent}
     *
     * @param advertiserId  id of advertiser app watched
     * @param playbackSteps watched progress of the video
     * @param reward        whether the reward was given to the user
     * @param clickReference click reference
     * @param campaignId     campaign id
     */
    public void addVideoWatchedEvent(String advertiserId, int playbackSteps, long reward, String clickReference, long campaignId) {
        // The reward amount is stored in the eventRelatedId slot and playbackSteps in the pos
        // slot; only this video event belongs to VIDEO_PREQUALIFICATION rather than the EXTRAS
        // group.
        addEvent(EventType.VIDEO_PREQUALIFICATION_WATCHED.toString(),
                AbstractConfiguration.EventsGroup.VIDEO_PREQUALIFICATION, publisherId,
                advertiserId, reward, 0, "", playbackSteps, clickReference, campaignId);
    }

    /**
     * Construct and add video start {@link TrackingEvent}
     *
     * @param advertiserId  id of advertiser app watched
     * @param clickReference click reference
     * @param campaignId     campaign id
     */
    public void addVideoStartEvent(String advertiserId, String clickReference, long campaignId) {
        // Filed under VIDEO_PREQUALIFICATION_EXTRAS, so it is recorded only if that group is
        // active, independently of the watched event.
        addEvent(EventType.VIDEO_PREQUALIFICATION_START.toString(),
                AbstractConfiguration.EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId,
                advertiserId, 0, 0, "", 0,
                clickReference, campaignId);
    }

    /**
     * Construct and add video failed {@link TrackingEvent}
     *
     * @param advertiserId  id of advertiser app watched
     * @param error error which caused video issues
     * @param clickReference click reference
     * @param campaignId     campaign id
     */
    public void addVideoFailedEvent(String advertiserId, String error, String clickReference, long campaignId) {
        addEvent(EventType.VIDEO_PREQUALIFICATION_FAILED.toString(),
                AbstractConfiguration.EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId,
                advertiserId, 0, 0, error,
                0, clickReference, campaignId);
    }

    /**
     * Construct and add video mute {@link TrackingEvent}
     *
     * @param advertiserId  id of advertiser app watched
     * @param mute          whether the user muted the video or unmuted it
     * @param clickReference click reference
     * @param campaignId     campaign id
     */
    public void addVideoMuteEvent(String advertiserId, boolean mute, String clickReference, long campaignId) {
        // The mute state is encoded in the pos slot as 1 for muted and 0 for unmuted.
        addEvent(EventType.VIDEO_PREQUALIFICATION_MUTE.toString(),
                AbstractConfiguration.EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId,
                advertiserId, 0, 0, "",
                mute ? 1 : 0, clickReference, campaignId);
    }

    /**
     * Construct and add video fullscreen {@link TrackingEvent}
     *
     * @param advertiserId  id of advertiser app watched
     * @param clickReference click reference
     * @param campaignId     campaign id
     */
    public void addVideoFullscreenEvent(String advertiserId, String clickReference, long campaignId) {
        addEvent(EventType.VIDEO_PREQUALIFICATION_FULLSCREEN.toString(),
                AbstractConfiguration.EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS,
                publisherId, advertiserId, 0, 0, "", 0,
                clickReference, campaignId);
    }

    /**
     * Construct and add video replay {@link TrackingEvent}
     *
     * @param advertiserId  id of advertiser app watched
     * @param clickReference click reference
     * @param campaignId     campaign id
     */
    public void addVideoReplayEvent(String advertiserId, String clickReference, long campaignId) {
        addEvent(EventType.VIDEO_PREQUALIFICATION_REPLAY.toString(),
                AbstractConfiguration.EventsGroup.VIDEO_PREQUALIFICATION_EXTRAS,
                publisherId, advertiserId, 0, 0, "", 0,
                clickReference, campaignId);
    }

    /**
     * Unlike most publisher events, this one takes the advertiser id from this helper's own field
     * rather than from a parameter, so it is null unless setAdvertiserId ran.
     */
    public void addPublisherGWImpression() {
        addEvent(EventType.IMPRESSION_GW.toString(), AbstractConfiguration.EventsGroup.OFFERING,
                publisherId, advertiserId, 0,
                0,
                "", 0, "", 0);
    }

    public void addPublisherGWCloseImpression() {
        addEvent(EventType.IMPRESSION_GW_CLOSE.toString(), AbstractConfiguration.EventsGroup.OFFERING,
                publisherId, advertiserId, 0,
                0,
                "", 0, "", 0);
    }

    public void addPublisherGWButtonImpression() {
        addEvent(EventType.IMPRESSION_GW_BUTTON.toString(), AbstractConfiguration.EventsGroup.OFFERING,
                publisherId, advertiserId, 0,
                0,
                "", 0, "", 0);
    }

    public void addPublisherAppImpression() {
        addEvent(EventType.IMPRESSION_APP.toString(), AbstractConfiguration.EventsGroup.OFFERING,
                publisherId, advertiserId, 0,
                0,
                "", 0, "", 0);
    }

    public void addPublisherGWOpen(String advertiserId) {
        addEvent(EventType.OPEN.toString(), AbstractConfiguration.EventsGroup.OFFERING,
                publisherId, advertiserId, 0,
                0,
                "", 0, "", 0);
    }

    /**
     * Differs from addPublisherGWOpen only in eventRelatedId, which is 1 here and 0 there, so the
     * two open paths can be told apart.
     */
    public void addPublisherGWOpenFromHtml(String advertiserId) {
        addEvent(EventType.OPEN.toString(), AbstractConfiguration.EventsGroup.OFFERING,
                publisherId, advertiserId, 1,
                0,
                "", 0, "", 0);
    }

    /**
     * Service failures carry no advertiser, so appId is an empty string and the error text goes
     * into additionalInfo.
     */
    public void addPublisherServiceCreateFail(String error) {
        addEvent(EventType.CLIENT_SERVICE_CREATE_FAILED.toString(), AbstractConfiguration.EventsGroup.CLIENT_SERVICE,
                publisherId, "", 0,
                0,
                error, 0, "", 0);
    }

    public void addPublisherServiceFail(String error) {
        addEvent(EventType.CLIENT_SERVICE_FAILED.toString(), AbstractConfiguration.EventsGroup.CLIENT_SERVICE,
                publisherId, "", 0,
                0,
                error, 0, "", 0);
    }

    /**
     * The HTTP response code travels as the value field, the response body as the payload and the
     * click URL as the destination URL.
     */
    public void addPublisherClickUrlFail(String advId, String servingId, long campaignId, String error,
                                         int responseCode, String responseBody, String clickUrl) {
        addEvent(EventType.CLICK_URL_FAILED.toString(), AbstractConfiguration.EventsGroup.CLICK_URL,
                publisherId, advId, 0,
                responseCode,
                error, 0,
                servingId, campaignId, responseBody, clickUrl);
    }

    public void addPublisherAppSession(long startTs, long lengthMs) {
        addEvent(EventType.CLIENT_PUBLISHER_SESSION.toString(),
                AbstractConfiguration.EventsGroup.PUBLISHER_SESSION,
                publisherId, "", lengthMs,
                0, "", startTs, "", 0);
    }

    /**
     * Filed under PUBLISHER_SESSION even though the category is CLIENT_ADVERTISER_SESSION, whereas
     * addAdvertiserAppSession uses the ADVERTISER_SESSION group.
     */
    public void addPublisherAdvertiserAppSession(String advAppId, long startTs, long lengthMs) {
        addEvent(EventType.CLIENT_ADVERTISER_SESSION.toString(),
                AbstractConfiguration.EventsGroup.PUBLISHER_SESSION,
                publisherId, advAppId, lengthMs,
                0, "", startTs, "", 0);
    }

    private void addEvent(String eventCategory, AbstractConfiguration.EventsGroup group,
                          String clientId,
                          String appId, long eventRelatedId,
                          int value, String additionalInfo,
                          long pos, String clickReference, long campaignId) {
        // Supplies empty strings for the payload and destination URL.
        addEvent(eventCategory, group, clientId, appId, eventRelatedId, value, additionalInfo, pos,
                clickReference, campaignId, "", "");

    }

    private void addEvent(String eventCategory, AbstractConfiguration.EventsGroup group,
                          String clientId,
                          String appId, long eventRelatedId,
                          int value, String additionalInfo, long pos,
                          String clickReference, long campaignId, String payload,
                          String destinationUrl) {
        // Supplies -1 for the media height and width and for the button coordinates, so events
        // without them are distinguishable from a real zero.
        addEvent(eventCategory, group, clientId, appId, eventRelatedId, value, additionalInfo, pos,
                clickReference, campaignId, payload, destinationUrl, -1, -1, -1, -1);

    }

    private void addEvent(String eventCategory, AbstractConfiguration.EventsGroup group,
                          String clientId,
                          String appId, long eventRelatedId,
                          int value, String additionalInfo, long pos,
                          String clickReference, long campaignId, String payload,
                          String destinationUrl, int mediaHeight,
                          int mediaWidth, int buttonX, int buttonY) {
        // Group filtering happens here, at record time, so an event whose group is inactive is
        // never stored and cannot be sent later.
        if (eventsEnabled && activeGroupIds != null && activeGroupIds.contains(group)) {
            // 0 = offline, 1 = mobile network, 2 = broadband
            int networkType = 0;
            // Broadband is only checked when the device is online, so an offline device always
            // reports 0.
            if (Utils.isOnline(context)) {
                if (Utils.isBroadbandNetwork(context)) {
                    networkType = 2;
                } else {
                    networkType = 1;
                }
            }
            // Any exception from building or storing the event is logged and swallowed, so the
            // caller never learns the event was lost.
            try {
                // The integer value is stored as text, and the timestamp is taken now, at record
                // time, not at upload time.
                TrackingEvent e = new TrackingEvent(networkType, rooted,
                        System.currentTimeMillis(),
                        group.toString(), eventCategory, backendCommunication.getPlatform(),
                        advertisingId, clientId,
                        appId, payload, "",
                        reportingId, this.appId, appVersion,
                        sdkVersion, Build.VERSION.RELEASE, Build.MODEL,
                        String.valueOf(value), additionalInfo,
                        pos, eventRelatedId, destinationUrl,
                        clickReference, campaignId,
                        mediaHeight, mediaWidth,
                        buttonX, buttonY);
                addEvent(e);
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to add event: " + e.getMessage());
            }
        }
    }

    private void addEvent(final TrackingEvent e) {
        // The insert runs inside the database's transaction helper, the same path the load and
        // delete below use.
        database.executeInTransaction(new DatabaseExecuteCallback<Void>() {
            @Override
            public Void doInDatabase(SQLiteDatabase db) {
                database.getTrackingEventTable().add(db, e);
                return null;
            }
        });
        Logger.debug(TAG, "Added event {0}", e);
    }

    /**
     * Returns true only when a batch was uploaded and more stored events remained beyond it, so a
     * caller can call again to drain the backlog; an unsent, empty or failed upload returns false.
     */
    public boolean sendEventsToBackend(final boolean force) {
        boolean sent = false;
        // Every stored event is loaded, even though at most one batch is sent per call.
        final List<TrackingEvent> events = database.executeInTransaction(new DatabaseExecuteCallback<List<TrackingEvent>>() {
            @Override
            public List<TrackingEvent> doInDatabase(SQLiteDatabase db) {
                return database.getTrackingEventTable().loadAll(db);
            }
        });
        if (events != null) {
            int interval = eventsIntervalSeconds * 1000;
            // In test mode a fixed 60-second interval replaces the configured one.
            if (backendCommunication.isTestModeEnabled()) {
                interval = 60 * 1000;
            }
            long eventsSendTimestamp = stateStore.loadTrackingEventsSendTimestamp();
            // For example, with a batch size of 100 and a 300-second interval after a send at time
            // T: at T plus 120 seconds, 40 stored events are not sent but 100 are; from T plus 300
            // seconds any count is sent.
            if (events.size() >= eventsBatchSize ||
                    (interval + eventsSendTimestamp <= System.currentTimeMillis()) || force) {
                sent = sendEvents(events);
            }
        }
        return sent;
    }

    private boolean sendEvents(final List<TrackingEvent> events) {
        Logger.debug(TAG, "Sending events to backend...");
        boolean sent;
        // With force set and nothing stored, this returns false without touching the saved
        // timestamp.
        if (events.size() == 0) {
            Logger.debug(TAG, "Not sending events; no new events");
            sent = false;
        } else {
            final List<TrackingEvent> eventsBatch;
            // For example, with 250 stored events and a batch size of 100, the first 100 are sent
            // and deleted and true is returned because 250 is more than 100; two more calls send
            // 100 and then 50, the last returning false.
            if (events.size() > eventsBatchSize) {
                eventsBatch = events.subList(0, eventsBatchSize);
            } else {
                eventsBatch = events;
            }

            if (Logger.isDebugLevel()) {
                Logger.debug(TAG, "* Got {0} new events", eventsBatch.size());
                for (TrackingEvent event : eventsBatch) {
                    Logger.debug(TAG, "* {0}", event);
                }
            }

            try {
                // The upload happens outside the transaction; if it throws, nothing is deleted and
                // the timestamp is unchanged, so the same events are tried again on the next send.
                backendCommunication.sendTrackingEvents(eventsBatch, advertisingId, appType.toString(), false);
                sent = database.executeInTransaction(new DatabaseExecuteCallback<Boolean>() {
                    @Override
                    public Boolean doInDatabase(SQLiteDatabase db) {
                        database.getTrackingEventTable().deleteEvents(db, eventsBatch);
                        // The timestamp is saved in the same transaction as the delete, so the
                        // interval restarts only after the sent events are removed.
                        stateStore.saveTrackingEventsSendTimestamp(System.currentTimeMillis());
                        // Compares the size of the full loaded list with the batch to tell the
                        // caller whether more events were left behind.
                        return events.size() > eventsBatch.size();
                    }
                });
                Logger.debug(TAG, "* New events deleted");
                Logger.debug(TAG, "Events sent successfully");
            } catch (Exception e) {
                Logger.warn(TAG, e, "Did not send events to backend");
                sent = false;
            }
        }
        return sent;
    }

    /**
     * The name of the constant is sent with every upload to tell the backend which role this app
     * plays.
     */
    public enum AppType {
        NONE, ADVERTISER, PUBLISHER
    }

    /**
     * Event categories: each add method stores the name of one of these constants as the event's
     * category string.
     */
    public enum EventType {
        CLIENT_EARN, CLIENT_EARN_FAILED, CLIENT_CLAIM,
        CLIENT_CLAIM_FAILED, CLIENT_SERVICE_CREATE_FAILED, CLIENT_SERVICE_FAILED,
        IMPRESSION, IMPRESSION_GW, IMPRESSION_GW_CLOSE, IMPRESSION_GW_BUTTON,
        IMPRESSION_APP, OPEN, CLICK_URL_FAILED, CLIENT_GMS_FAILED,
        CLIENT_ADVERTISER_SESSION, CLIENT_PUBLISHER_SESSION,
        VIDEO_PREQUALIFICATION_WATCHED, VIDEO_PREQUALIFICATION_START, VIDEO_PREQUALIFICATION_FAILED,
        VIDEO_PREQUALIFICATION_MUTE, VIDEO_PREQUALIFICATION_FULLSCREEN, VIDEO_PREQUALIFICATION_REPLAY
    }
}

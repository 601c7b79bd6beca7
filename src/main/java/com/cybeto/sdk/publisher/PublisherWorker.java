/*
 * Runs the publisher side of an ad-offer system: it loads and saves configuration, tracks which
 * advertiser apps are installed, opens offers, claims rewards and queues tracking events. Many
 * post* and fire* methods wrap their work in a Runnable handed to the inherited executor, so the
 * pending-install set, the installed ids and the tracking helper are mostly touched from the
 * worker. postClaimReward, the first half of postClaimAllRewards and the lookup part of the local
 * postStartAppOffer run on the caller's thread instead. init must run before start: the post
 * methods rely on the state store and the executor prepared there, and start builds the backend
 * client that the fetch and send paths use. Claims are deduplicated by signature through a
 * persisted preferences map that is written only after a successful claim and is pruned by age.
 */
package com.cybeto.sdk.publisher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.AbstractConfiguration.RewardStrategy;
import com.cybeto.sdk.common.AbstractWorker;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.ClaimRewardNotInstalledException;
import com.cybeto.sdk.common.ClaimRewardStrategyMismatchException;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.event.TrackingEvent;
import com.cybeto.sdk.common.event.TrackingEventHelper;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.GameWallConfiguration.LayoutType;
import com.cybeto.sdk.publisher.GameWallConfiguration.UnitType;
import com.cybeto.sdk.publisher.Publisher.AppOfferStartOrigin;
import com.cybeto.sdk.publisher.PublisherConfiguration.Advertiser;
import com.cybeto.sdk.publisher.PublisherConfiguration.AdvertisersQuery.QueryAdvertiserFields;
import com.cybeto.sdk.publisher.PublisherStateStore.RewardingClickSource;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publisher side worker: loads and fetches the {@link PublisherConfiguration}, starts app offers,
 * claims rewards and fires tracking events.
 */
final class PublisherWorker extends AbstractWorker<PublisherConfiguration> {
    /**
     * Preferences file and key holding the age-gate result. fetchConfig reads the boolean only
     * when the key exists, so the backend receives null rather than false when no answer was ever
     * stored.
     */
    public static final String PREF_AGE_GATE = "bee7AgeGate";
    public static final String PREF_AGE_GATE_KEY = "hasPassed";
    
    /**
     * Preferences file and key for a test variant id. As with the age gate, a missing key sends
     * null instead of an empty string.
     */
    public static final String PREF_TEST_VAR = "bee7TestVar";

    public static final String PREF_TEST_VAR_KEY = "variantId";
    
    /**
     * User agent given to both backend clients this class builds: the platform's http.agent system
     * property followed by a fixed SDK suffix.
     */
    public static final String USER_AGENT = System.getProperty("http.agent") + " Bee7Publisher/2.1";
    
    /**
     * Preferences file that records when the last GMS-failure event was sent; reportGMSFailure
     * reads it to rate-limit its reports.
     */
    private static final String PREF_GMS_EVENT = "bee7gmsevent";
    
    /**
     * Preferences file that maps each claimed signature to its claim timestamp. It is the
     * persisted duplicate-claim record that the claim paths read as claimedMap.
     */
    private static final String PREF_CLAIMED_REWARDS = "claimedRewards";
    
    private static final String THREAD_NAME = "PublisherWorker";
    
    /**
     * Created in init over the same database that is handed to the base class. It holds the
     * pending-install ids, the saved configuration and the rewarding-click records.
     */
    private PublisherStateStore stateStore;
    
    /**
     * Advertiser ids that the last checkAdvertisers call found installed. It is null until that
     * method first runs, and it is sent with every config fetch. It is replaced as a whole set,
     * never changed in place.
     */
    private Set<String> installedAdvertiserIds;
    
    /**
     * Apps whose offer was opened through a click URL and not yet confirmed. The store is updated
     * on every addition, and the set is cleared after each successful new-config fetch.
     */
    private final Set<String> pendingInstallAdvertiserIds = new HashSet<String>();
    
    /**
     * Set by cancelAppOffer, possibly from another thread, hence volatile. startAppOffer reads it
     * and resets it, so a cancelled start opens nothing. Each postStartAppOffer clears it first.
     */
    private volatile boolean stopAppOfferRunnable = false;
    
    /**
     * Built in start, so it is null before start runs. The fetch, conversion, query and
     * server-reward paths all dereference it.
     */
    private PublisherBackendCommunication backendCommunication;
    
    /**
     * The last delayed start scheduled by the local-offer postStartAppOffer, kept so
     * cancelAppOffer can remove it from the executor.
     */
    private Runnable startAppOfferRunnable;

    /**
     * Sets up persistence first. The one database is shared by this class's state store and the
     * base class, then the thread name is passed to super.init.
     */
    public void init() {
        Logger.debug(TAG, "Init...");
        PublisherDatabase db = new PublisherDatabase(getContext(), getApiKey());
        stateStore = new PublisherStateStore(db);
        setDatabase(db);
        setStateStore(stateStore);
        super.init(THREAD_NAME);
    }
    
    @Override
    public void start() {
        Logger.debug(TAG, "Starting...");
        // The client takes the advertising id and the opt-out flag from the base class. It is
        // fully configured and handed to the base class before super.start is called.
        backendCommunication = new PublisherBackendCommunication(getContext(), getApiKey(), getAdvertisingId(), USER_AGENT, isAdvertisingOptOut());
        backendCommunication.setTestVendorId(getTestVendorId());
        backendCommunication.setPlatform(platform);
        backendCommunication.setProxyEnabled(isProxyEnabled());
        
        setBackendCommunication(backendCommunication);
        
        super.start();
        
        // The host app's package name serves as the publisher id on tracking events.
        trackingEventHelper.setPublisherId(getContext().getPackageName());
        
        Logger.debug(TAG, "Started");
    }
    
    /**
     * Loads the saved configuration and the pending-install ids on the worker, restores them into
     * this object and the tracking helper, and reports both. The set given to feedback is a copy,
     * so the caller can't alter the worker's set. A null config finishes with null and leaves the
     * pending ids unmerged. Any load failure goes to onError and nothing is applied.
     */
    public void postLoadState(final TaskFeedback<Pair<PublisherConfiguration, Set<String>>> feedback) {
        final HandlerTaskFeedbackWrapper<Pair<PublisherConfiguration, Set<String>>> feedbackWrapper = new HandlerTaskFeedbackWrapper<Pair<PublisherConfiguration, Set<String>>>(feedback);
        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Loading state...");
                
                feedbackWrapper.onStart();
                
                PublisherConfiguration config;
                List<String> ids;
                try {
                    config = loadConfig();
                    ids = stateStore.loadPendingInstallAppIds();
                } catch (Exception ex) {
                    Logger.error(TAG, ex, "Error loading state");
                    feedbackWrapper.onError(ex);
                    return;
                }
                
                if (config == null) {
                    feedbackWrapper.onFinish(null);
                } else {
                    // Ids are merged into the existing set, so ids added since startup are kept. A
                    // null result from the store means nothing was saved.
                    if (ids != null) {
                        pendingInstallAdvertiserIds.addAll(ids);
                    }
                    Logger.debug(TAG, "Loaded state: config={0}, pendingInstallAdvertiserIds={1}", config, pendingInstallAdvertiserIds);
                    
                    // sync to tracking event helper
                    trackingEventHelper.setActiveGroupIds(config.getActiveEventGroups());
                    trackingEventHelper.setEventsEnabled(config.isEventsEnabled());
                    trackingEventHelper.setEventsIntervalSeconds(config.getEventsIntervalSeconds());
                    trackingEventHelper.setReportingId(config.getEventsReportingId());
                    trackingEventHelper.setEventsBatchSize(config.getEventsBatchSize());
                    
                    feedbackWrapper.onFinish(new Pair<PublisherConfiguration, Set<String>>(config, new HashSet<String>(pendingInstallAdvertiserIds)));
                }
            }
        });
    }
    
    /**
     * Persists only the raw configuration JSON, and only when it is present. Failures are logged
     * and swallowed, so the caller gets no signal that the save failed.
     */
    public void postSaveState(final PublisherConfiguration conf) {
        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Saving state...");
                try {
                    if (conf.getConfigJOr() != null)
                        stateStore.saveConfiguration(conf.getConfigJOr());
                } catch (Exception ex) {
                    Logger.error(TAG, ex, "Error saving state");
                }
            }
        });
    }
    
    /**
     * Checks installed apps against the old configuration first, so the fetch sends current
     * installed ids, then checks again against the new one. A mismatch triggers exactly one
     * refetch, which passes the new config as the old one so that its timestamp is sent.
     * Pending-install ids are then dropped both in memory and in the store. If a fetch throws,
     * they are kept.
     */
    @Override
    protected PublisherConfiguration fetchNewConfig(PublisherConfiguration oldConfig)
            throws Exception {
        if (oldConfig != null) {
            checkAdvertisers(oldConfig);
        }
        
        PublisherConfiguration newConfig = super.fetchNewConfig(oldConfig);
        if (newConfig.isEnabled()) {
            boolean mismatch = checkAdvertisers(newConfig);
            if (mismatch) {
                newConfig = super.fetchNewConfig(newConfig);
            }
        }
        
        // clear pending app ids
        if (!pendingInstallAdvertiserIds.isEmpty()) {
            pendingInstallAdvertiserIds.clear();
            stateStore.clearPendingInstallAppIds();
        }
        
        return newConfig;
    }
    
    @Override
    protected JSONObject fetchConfig(PublisherConfiguration oldConfig) throws Exception {
        // A timestamp of 0 is sent when there is no previous configuration.
        long configTs = oldConfig == null ? 0 : oldConfig.getConfigurationTimestamp();
        
        Boolean isAgeGatePassed = null;
        if (getContext().getSharedPreferences(PREF_AGE_GATE, 0).contains(PREF_AGE_GATE_KEY)) {
            isAgeGatePassed = getContext().getSharedPreferences(PREF_AGE_GATE, 0).getBoolean(PREF_AGE_GATE_KEY, false);
        }
        
        String testVarId = null;
        if (getContext().getSharedPreferences(PREF_TEST_VAR, 0).contains(PREF_TEST_VAR_KEY)) {
            testVarId = getContext().getSharedPreferences(PREF_TEST_VAR, 0).getString(PREF_TEST_VAR_KEY, "");
        }
        
        // installedAdvertiserIds may still be null here if no advertiser check has run yet.
        return backendCommunication.fetchConfig(installedAdvertiserIds, configTs, false, isAgeGatePassed, testVarId);
    }
    
    @Override
    protected PublisherConfiguration createConfig(JSONObject configJ, long fetchTs) throws Exception {
        return new PublisherConfiguration(getContext(), configJ, fetchTs);
    }
    
    /**
     * Runs checkAdvertisers on the worker and reports whether the installed state differs from the
     * configuration, together with a copy of the pending-install ids. Errors go to onError.
     */
    public void postCheckAdvertisers(final PublisherConfiguration config, final TaskFeedback<Pair<Boolean, Set<String>>> feedback) {
        final HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>> feedbackWrapper = new HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>>(feedback);
        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Checking advertisers...");
                
                feedbackWrapper.onStart();
                
                boolean mismatch;
                try {
                    mismatch = checkAdvertisers(config);
                } catch (Exception ex) {
                    Logger.error(TAG, ex, "Error checking advertisers");
                    feedbackWrapper.onError(ex);
                    return;
                }
                Logger.debug(TAG, "Checked advertisers. Found mismatch? {0}", mismatch);
                feedbackWrapper.onFinish(new Pair<Boolean, Set<String>>(mismatch, new HashSet<String>(pendingInstallAdvertiserIds)));
            }
        });
    }
    
    /**
     * @return Whether a mismatch was found.
     */
    protected boolean checkAdvertisers(PublisherConfiguration configuration) {
        // A mismatch means the configuration's view of installed apps is stale in either
        // direction. Example: an offered list [A, B] with B installed, and an installed list [C]
        // with C removed, gives newInstalledIds {B} and returns true.
        boolean mismatchFound = false;
        Logger.debug(TAG, "Updating advertisers from config: {0}...", configuration);
        
        List<Advertiser> configAdvertisers = configuration.getAdvertisers();
        List<Advertiser> configInstalledAdvertisers = configuration.getInstalledAdvertisers();
        
        // check what is installed
        Set<String> newInstalledIds = new HashSet<String>(configAdvertisers.size() + configInstalledAdvertisers.size());
        
        // run through servers advertisers list to see what is installed
        for (Advertiser advertiser : configAdvertisers) {
            // Any installed app in the offered list counts as a mismatch and is added to the new
            // installed set.
            if (Utils.isAppInstalled(getContext(), advertiser.getId())) {
                newInstalledIds.add(advertiser.getId());
                mismatchFound = true;
            }
        }

        // run through servers confirmedInstalled list to see if all of them is still installed
        for (Advertiser advertiser : configInstalledAdvertisers) {
            if (Utils.isAppInstalled(getContext(), advertiser.getId())) {
                newInstalledIds.add(advertiser.getId());
            } else {
                mismatchFound = true;
            }
        }
        
        Logger.debug(TAG, "Updated advertisers old={0} to new={1}. Found config mismatch? {2}", installedAdvertiserIds, newInstalledIds, mismatchFound);
        
        // The field gets the freshly built set, so ids from the previous check that appear in
        // neither list are dropped.
        installedAdvertiserIds = newInstalledIds;
        return mismatchFound;
    }
    
    /**
     * Opens an offer chosen in the native game wall. Lookup, rewarding-click recording and opening
     * an already installed app run on the caller's thread. Only the click-URL path is posted to
     * the executor, after an optional delay. feedback gets onFinish(false) when an installed app
     * was opened, onFinish with the pending-install result from the delayed path, or onError. A
     * supplied advertiser skips both the lookup and the disabled check.
     */
    public void postStartAppOffer(final String appId, final Advertiser configuration, final AppOfferWithResult appOfferWithResult, final PublisherConfiguration config, final long startAppOfferTimestamp, final TaskFeedback<Boolean> feedback) {
        Logger.debug(TAG, "Starting local app-offer {0}...", appId);
        
        // Clears any cancel left over from an earlier offer, so this start isn't suppressed by it.
        stopAppOfferRunnable = false;
        
        feedback.onStart();
        
        Advertiser advertiser = configuration;
        boolean installed = false;
        
        try {
            if (advertiser == null) {
                // The disabled list is checked only when the advertiser must be looked up by id.
                if (config.getDisabledAdvertisers().contains(appId)) {
                    throw new AppOfferStartException("App offer " + appId + " not allowed");
                }

                // from local configuration
                for (Advertiser installedAd : config.getInstalledAdvertisers()) {
                    if (installedAd.getId().equals(appId)) {
                        advertiser = installedAd;
                        // Finding the app among installed advertisers marks it as installed
                        // without asking the package manager.
                        installed = true;
                        break;
                    }
                }
                
                if (advertiser == null) {
                    // from server configuration
                    for (Advertiser serverAd : config.getAdvertisers()) {
                        if (serverAd.getId().equals(appId)) {
                            advertiser = serverAd;
                            break;
                        }
                    }
                }
                
                if (advertiser == null) {
                    throw new AppOfferStartException("App offer " + appId + " not active");
                }
            }

            // At most one rewarding-click record is saved. The service source wins when both the
            // configuration and the advertiser support it; otherwise the common source is used if
            // both support that. A failed save is logged and the offer still opens.
            if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC) &&
                    advertiser.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
                try {
                    stateStore.saveRewardingClickApp(appId, RewardingClickSource.SVC);
                } catch (Exception ex) {
                    Logger.error(TAG, ex, "Failed to save rewarding click for {0}", appId);
                }
            } else if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK) &&
                    advertiser.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
                try {
                    stateStore.saveRewardingClickApp(appId, RewardingClickSource.COMMON);
                } catch (Exception ex) {
                    Logger.error(TAG, ex, "Failed to save rewarding click for {0}", appId);
                }
            }
            
            // if in local config, try to open installed app
            if (installed || Utils.isAppInstalled(getContext(), appId)) {
                try {
                    Uri startUri = advertiser.getStartUri();
                    if (startUri == null) {
                        Logger.debug(TAG, "Prepared advertiser start with package and data: {0}", advertiser.getCustomData());
                        Utils.openApp(getContext(), appId, "customData=" + advertiser.getCustomData());
                    } else {
                        String customUri = startUri + "?customData=" + advertiser.getCustomData();
                        Logger.debug(TAG, "Prepared advertiser start URL: {0}", customUri);
                        Utils.openUrl(getContext(), customUri);
                    }
                    // app has just been started, without the pending install handling
                    fireGwOpenEvent(appId);
                    feedback.onFinish(false);
                    return;
                } catch (ActivityNotFoundException ex) {
                    Logger.warn(TAG, "Cannot open presumingly installed advertiser {0}", appId);
                    // carry on trying to open app from server
                }
            }
            
            final HandlerTaskFeedbackWrapper<Boolean> feedbackWrapper = new HandlerTaskFeedbackWrapper<Boolean>(feedback);
            final Advertiser finalAdvertiser = advertiser;
            // The delay pads the time since startAppOfferTimestamp up to the redirecting timeout.
            // Example: a 3000 ms timeout with 1200 ms elapsed gives 1800 ms. With 4000 ms elapsed
            // the value is negative and is clamped to 0. The delay is also 0 whenever redirecting
            // tutorials are off.
            long delay = config.getGameWallConfig().getRedirectingTimeout() -
                    (System.currentTimeMillis() - startAppOfferTimestamp);
            if (delay < 0 || !config.getGameWallConfig().isTutorialEnabledRedirecting()) {
                delay = 0;
            }

            // Kept in the field so cancelAppOffer can remove it while it is still waiting.
            startAppOfferRunnable = new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "Starting server app-offer {0}...", appId);

                    boolean changedToPendingInstall;
                    try {
                        changedToPendingInstall = startAppOffer(finalAdvertiser, appId, appOfferWithResult, config);
                    } catch (AppOfferStartException aose) {
                        // A click-URL failure is tracked with the exception's reason, code,
                        // message and URL, followed by postSendEventsToBackEnd(true), before
                        // feedback gets the error. Other exceptions are only logged and reported.
                        trackingEventHelper.addPublisherClickUrlFail(finalAdvertiser.getId(),
                                finalAdvertiser.getServingId(), finalAdvertiser.getCampaignId(),
                                aose.reason, aose.errorCode, aose.getMessage(), aose.clickUrl);
                        postSendEventsToBackEnd(true);
                        Logger.error(TAG, aose, "Error starting app-offer {0}", appId);
                        feedbackWrapper.onError(aose);
                        return;
                    } catch (Exception ex) {
                        Logger.error(TAG, ex, "Error starting app-offer {0}", appId);
                        feedbackWrapper.onError(ex);
                        return;
                    }
                    
                    Logger.debug(TAG, "Started app-offer: {0}, to pending install: {1}", appId, changedToPendingInstall);
                    feedbackWrapper.onFinish(changedToPendingInstall);
                }
            };
            executor.postDelayed(startAppOfferRunnable, delay);
            return;
        } catch (AppOfferStartException ex) {
            Logger.error(TAG, ex, "Error starting local app-offer {0}", appId);
            feedback.onError(ex);
            return;
        }
    }

    /**
     * Opens an offer selected from HTML content. It mirrors the local-offer flow but has no
     * disabled check, no lookup and no delay, and it posts the click-URL path at once. The
     * runnable is not stored, so cancelAppOffer can't remove it. The cancel flag still affects it
     * only if a local start had set the field earlier.
     */
    public void postStartAppOffer(final PublisherConfiguration.Advertiser app, final PublisherConfiguration config, final TaskFeedback<Boolean> feedback) {
        Logger.debug(TAG, "Starting html app-offer {0}...", app.getId());

        // As for a local offer, a cancel left over from an earlier offer must not suppress this
        // start.
        stopAppOfferRunnable = false;

        feedback.onStart();

        boolean installed = false;
        // A negative priority is taken as the marker of an installed app, so the package-manager
        // check is skipped for it.
        if (app.getPriority() < 0) {
            installed = true;
        }

        if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC) &&
                app.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
            try {
                stateStore.saveRewardingClickApp(app.getId(), RewardingClickSource.SVC);
            } catch (Exception ex) {
                Logger.error(TAG, ex, "Failed to save rewarding click for {0}", app.getId());
            }
        } else if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK) &&
                app.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
            try {
                stateStore.saveRewardingClickApp(app.getId(), RewardingClickSource.COMMON);
            } catch (Exception ex) {
                Logger.error(TAG, ex, "Failed to save rewarding click for {0}", app.getId());
            }
        }

        // if in local config, try to open installed app
        if (installed || Utils.isAppInstalled(getContext(), app.getId())) {
            try {
                Uri startUri = app.getStartUri();
                if (startUri == null) {
                    Logger.debug(TAG, "Prepared advertiser start with package and data: {0}", app.getCustomData());
                    Utils.openApp(getContext(), app.getId(), "customData=" + app.getCustomData());
                } else {
                    String customUri = startUri + "?customData=" + app.getCustomData();
                    Logger.debug(TAG, "Prepared advertiser start URL: {0}", customUri);
                    Utils.openUrl(getContext(), customUri);
                }
                // app has just been started, without the pending install handling
                fireGwOpenFromHtmlEvent(app.getId());
                feedback.onFinish(false);
                return;
            } catch (ActivityNotFoundException ex) {
                Logger.warn(TAG, "Cannot open presumingly installed advertiser {0}", app.getId());
                // carry on trying to open app from server
            }
        }

        final HandlerTaskFeedbackWrapper<Boolean> feedbackWrapper = new HandlerTaskFeedbackWrapper<Boolean>(feedback);
        final Advertiser finalAdvertiser = app;

        executor.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Starting server app-offer {0}...", app.getId());

                boolean changedToPendingInstall;
                try {
                    changedToPendingInstall = startAppOffer(finalAdvertiser, app.getId(), config);
                } catch (AppOfferStartException aose) {
                    trackingEventHelper.addPublisherClickUrlFail(finalAdvertiser.getId(),
                            finalAdvertiser.getServingId(), finalAdvertiser.getCampaignId(),
                            aose.reason, aose.errorCode, aose.getMessage(), aose.clickUrl);
                    postSendEventsToBackEnd(true);
                    Logger.error(TAG, aose, "Error starting app-offer {0}", app.getId());
                    feedbackWrapper.onError(aose);
                    return;
                } catch (Exception ex) {
                    Logger.error(TAG, ex, "Error starting app-offer {0}", app.getId());
                    feedbackWrapper.onError(ex);
                    return;
                }

                Logger.debug(TAG, "Started app-offer: {0}, to pending install: {1}", app.getId(), changedToPendingInstall);
                feedbackWrapper.onFinish(changedToPendingInstall);
            }
        });
    }
    
    /**
     * @return Whether an app is changed to pending install.
     */
    protected boolean startAppOffer(Advertiser advertiser, String appId, PublisherConfiguration config) throws AppOfferStartException, IOException {
        // Shortcut for the HTML path. With no result object, the click origin falls back to the
        // default button and every game-wall detail is null.
        return startAppOffer(advertiser, appId, null, config);
    }
    
    /**
     * @return Whether an app is changed to pending install.
     */
    protected boolean startAppOffer(Advertiser advertiser, String appId, AppOfferWithResult appOfferWithResult, PublisherConfiguration config) throws AppOfferStartException, IOException {
        // Resolves the advertiser's click URL through the backend, opens the result unless a
        // cancel arrived meanwhile, and records the app as pending install. Returns true only when
        // the app was newly added to the pending set, so a second click on the same app returns
        // false.
        final URL clickUrl = advertiser.getClickUrl();
        
        final AppOfferStartOrigin clickOrigin;
        final Pair<Integer,Integer> gameWallPosition;
        final Boolean videoOffered;
        final LayoutType layoutType;
        final UnitType unitType;
        if (appOfferWithResult == null) {
            clickOrigin = AppOfferStartOrigin.DEFAULT_BTN;
            gameWallPosition = null;
            videoOffered = null;
            layoutType = null;
            unitType = null;
        } else {
            // A result object without an origin also falls back to the default button, so the
            // origin value passed on is never null.
            if (appOfferWithResult.getClickOrigin() != null) {
                clickOrigin = appOfferWithResult.getClickOrigin();
            } else {
                clickOrigin = AppOfferStartOrigin.DEFAULT_BTN;
            }
            gameWallPosition = appOfferWithResult.getGameWallPosition();
            videoOffered = appOfferWithResult.isVideoOffered();
            layoutType = appOfferWithResult.getLayoutType();
            unitType = appOfferWithResult.getUnitType();
        }
        
        String finalUrl = backendCommunication.resolveClickUrl(clickUrl, clickOrigin.getValue(), config.isAllowApkMarketUri(), videoOffered, gameWallPosition, layoutType, unitType);
        
        boolean changedToPendingInstall;
        // The cancel flag is checked after the click URL is resolved, so a cancel that arrives
        // during resolution still stops the open. The flag is consumed here so the next start
        // runs.
        if (stopAppOfferRunnable) {
            // just ignore this attempt
            changedToPendingInstall = false;
            stopAppOfferRunnable = false;
        } else {
            // verify that a store url contains the package id
            try {
            	boolean isPlayStoreUri = false;
            	if (finalUrl.startsWith("market://") || "play.google.com".equals(new URL(finalUrl).getHost())) {
            		isPlayStoreUri = true;
            	}
                String query = null;
                try {
                    URI uri = new URI(finalUrl);
                    query = uri.getQuery();
                } catch (Exception ex) {
                    Logger.error(TAG, ex, "Failed to parse final click url: {0}", finalUrl);
                    // If the URI can't be parsed, the package check is skipped instead of failing
                    // the offer.
                    isPlayStoreUri = false;
                }
                
                // The package id must end the query or be followed by another parameter. Example
                // for app a.b: id=a.b passes and id=a.b&ref=x passes, but id=c.d fails with an
                // internal-error code and the URL attached for tracking.
                if (isPlayStoreUri &&
                        query != null &&
                        !query.endsWith(appId) &&
                        !query.contains(appId + "&")) {
                    throw new AppOfferStartException("Missing package id in url", HttpURLConnection.HTTP_INTERNAL_ERROR, "Error in final click url", finalUrl);
                }
            } catch (AppOfferStartException ex) {
                // Rethrown so the verification failure isn't swallowed by the generic catch below.
                throw ex;
            } catch (Exception ex) {
                Logger.error(TAG, ex, "Failed to verify final url {0}", finalUrl);
            }
            
            Utils.openUrl(getContext(), finalUrl);
            
            // Set.add returns false for an app that is already pending, and then the store is not
            // rewritten.
            changedToPendingInstall = pendingInstallAdvertiserIds.add(appId);
            if (changedToPendingInstall)
                stateStore.savePendingInstallAppIds(pendingInstallAdvertiserIds);
        }
        
        return changedToPendingInstall;
    }
    
    /**
     * Claims reward with alltime claimed check.
     */
    public void postClaimReward(final Uri claimData, final PublisherConfiguration config, final TaskFeedback<Reward> feedback) {
        // Runs on the caller's thread, not the executor. Only the LOCAL_SYNC strategy is accepted;
        // when the configuration lacks it, the claim is cancelled rather than failed. Duplicates
        // are checked against every signature persisted in the claimed-rewards preferences.
        Logger.debug(TAG, "Claiming reward from URI {0}...", claimData);
        
        feedback.onStart();
        
        if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
            Logger.debug(TAG, "Local sync claiming reward not enabled ...");
            feedback.onCancel();
            return;
        }
        
        SharedPreferences claimedSp = getContext().getSharedPreferences(PREF_CLAIMED_REWARDS, Context.MODE_PRIVATE);
        Map<String, ?> claimedMap = claimedSp.getAll();
        
        Map<String, Long> newClaimedMap = new HashMap<String, Long>();
        
        Reward reward;
        try {
            // ignoreMissingData is false here, so a URI without claim data raises a
            // ClaimRewardException instead of returning null.
            reward = claimReward(claimData, config, false, claimedMap, newClaimedMap, RewardStrategy.LOCAL_SYNC);
            
            fireRewardClaimedEvent(reward, false);
            
            // successful claim here, so update duplicate detection
            for (Map.Entry<String, Long> claim : newClaimedMap.entrySet()) {
                // Signatures are persisted only after a successful claim, so a failed claim can be
                // retried with the same data. Each entry is committed separately.
                claimedSp.edit().putLong(claim.getKey(), claim.getValue().longValue()).commit();
            }
        } catch (ClaimRewardException e) {
            Logger.debug(TAG, e, "Error claiming reward");
            fireRewardClaimedFailEvent(e);
            feedback.onError(e);
            return;
        } catch (JSONException e) {
            // Unparseable claim data cancels the claim instead of erroring, after a failure event
            // is tracked.
            String err = "Invalid claim data";
            Logger.debug(TAG, err);
            fireRewardClaimedFailEvent(new ClaimRewardException(err));
            feedback.onCancel();
            return;
        } catch (Exception e) {
            String err = "Unknown error for claim reward " + e.getMessage();
            Logger.error(TAG, e,err);
            fireRewardClaimedFailEvent(new ClaimRewardException(err));
            feedback.onError(e);
            return;
        }
        
        Logger.debug(TAG, "Claimed reward: {0}", reward);
        feedback.onFinish(reward);
    }
    
    /**
     * Claims a reward from claim data for a single reward strategy.
     * 
     * @throws JSONException
     * @throws SignatureException
     * @throws ClaimRewardException
     */
    protected Reward claimReward(Uri data, PublisherConfiguration config, boolean ignoreMissingData, Map<String, ?> claimedMap, Map<String, Long> newClaimedMap, RewardStrategy strategy) 
            throws SignatureException, JSONException, ClaimRewardException {
        // Wraps the single strategy in a list for the general overload.
        List<RewardStrategy> strategyList = new ArrayList<RewardStrategy>();
        strategyList.add(strategy);
        return claimReward(data, config, ignoreMissingData, claimedMap, newClaimedMap, strategyList);
    }
        
    /**
     * @param newClaimedMap Map in which to place new claims for later update in local persistence.
     * 
     * @throws JSONException
     * @throws SignatureException
     * @throws ClaimRewardException
     */
    protected Reward claimReward(Uri data, PublisherConfiguration config, boolean ignoreMissingData, Map<String, ?> claimedMap, Map<String, Long> newClaimedMap, 
            List<RewardStrategy> strategies) throws SignatureException, JSONException, ClaimRewardException {
        Reward reward = null;
        // The claim arrives Base64-encoded in a query parameter. parseClaimData then parses it
        // together with this app's package name and may throw SignatureException.
        String dataHashed = data.getQueryParameter("bee7claimdata");
        if (!Utils.hasText(dataHashed)) {
            // Callers that scan many URIs pass ignoreMissingData, so an entry without data is
            // skipped with null.
            if (ignoreMissingData) {
                return null;
            } else {
                throw new ClaimRewardException("No claim data", null);
            }
        }
        
        String dataS = Utils.decodeFromBase64(dataHashed);
        ClaimData claimData = parseClaimData(dataS);
        Logger.debug(TAG, "{0}", claimData);
        
        int rewardValue = claimData.getPoints();
        String advertiserId = claimData.getAppId();
        String dataSign = claimData.getSignature();
        
        // A signature already persisted is an error that carries the attempted reward. A signature
        // seen earlier in this run returns null quietly, so the same data reaching several stages
        // of one claim-all pass is counted once.
        if (claimedMap.containsKey(dataSign)) {
            throw new ClaimRewardException("Already claimed data", new Reward(rewardValue, advertiserId, 0));
        }
        
        if (newClaimedMap.containsKey(dataSign)) {
            Logger.debug(TAG, "Already claimed in this session");
            return null;
        }
        boolean isSilentConnectReward = claimData.isHidden();
        
        // no exceptions. claimData seems ok if it made it until here
        reward = claimReward(rewardValue, advertiserId, config, strategies, 0, isSilentConnectReward);
        // Recorded only after the reward is built, so a claim that throws leaves no trace and can
        // be retried.
        newClaimedMap.put(claimData.getSignature(), new Long(claimData.getTimestamp()));
        
        return reward;
    }

    /**
     * @param rewardPoints
     * @param advertiserId
     * @param config
     * @param rewardStrategy
     * 
     * @throws ClaimRewardException
     */
    protected Reward claimReward(int rewardPoints, String advertiserId, PublisherConfiguration config, RewardStrategy rewardStrategy, long clickTimestamp) throws ClaimRewardException {
        // Single-strategy form. clickTimestamp matters only for LOCAL_REWARDING_CLICK, and hidden
        // is always false on this path.
        List<RewardStrategy> strategies = new ArrayList<AbstractConfiguration.RewardStrategy>();
        strategies.add(rewardStrategy);
        return claimReward(rewardPoints, advertiserId, config, strategies, clickTimestamp, false);
    }
    
    /**
     * @param rewardPoints
     * @param advertiserId
     * @param config
     * @param rewardStrategies
     * 
     * @return Reward, or <code>null</code> if a rewarding click gives no points.
     * @throws ClaimRewardException
     */
    protected Reward claimReward(int rewardPoints, String advertiserId, PublisherConfiguration config, 
            List<RewardStrategy> rewardStrategies, long clickTimestamp, boolean hidden) throws ClaimRewardException {
        // Validates the claim, finds the advertiser, then computes points and virtual currency.
        // Validation fails in this order: non-positive points, a disabled advertiser, an app that
        // is not installed; the last uses a subclass so callers can tell it apart. The advertiser
        // is searched among installed advertisers first, then among server advertisers flagged
        // pending install.
        Reward reward;
        if (rewardPoints <= 0) {
            throw new ClaimRewardException("Invalid claim data", new Reward(rewardPoints, advertiserId, 0));
        } else if (config.getDisabledAdvertisers().contains(advertiserId)) {
            throw new ClaimRewardException("Advertiser disabled", new Reward(rewardPoints, advertiserId, 0));
        } else if (!Utils.isAppInstalled(getContext(), advertiserId)) {
            throw new ClaimRewardNotInstalledException("Advertiser not installed", new Reward(rewardPoints, advertiserId, 0));
        }

        Advertiser advertiser = null;

        // from local configuration
        for (Advertiser installedAd : config.getInstalledAdvertisers()) {
            if (installedAd.getId().equals(advertiserId)) {
                advertiser = installedAd;
                break;
            }
        }
        
        if (advertiser == null) {
            for (Advertiser serverAd : config.getAdvertisers()) {
                if (serverAd.getId().equals(advertiserId) && serverAd.isPendingInstall()) {
                    advertiser = serverAd;
                    break;
                }
            }
        }

        if (advertiser == null) {
            // The last search accepts the first server advertiser with the id only if this worker
            // holds that id as pending or installed. It stops at that first match even when
            // neither set contains the id, leaving advertiser null.
            for (Advertiser serverAdvertiser : config.getAdvertisers()) {
                if (serverAdvertiser.getId().equals(advertiserId)) {
                    if (pendingInstallAdvertiserIds != null && pendingInstallAdvertiserIds.contains(advertiserId)) {
                        // probably too redundant to check if it is configured, but lets do it right 
                        advertiser = serverAdvertiser;
                    } else if (installedAdvertiserIds != null && installedAdvertiserIds.contains(advertiserId)) {
                        advertiser = serverAdvertiser;
                    }
                    break;
                }
            }
        }
        // A hidden (silent connect) claim with no configured advertiser still yields a reward
        // built from the claim's own points. Any other unconfigured claim fails.
        if (advertiser == null && !hidden) {
            // claiming something unconfigured
            Logger.warn(TAG, "Claiming advertiser not found");
            throw new ClaimRewardException("Advertiser not configured", new Reward(rewardPoints, advertiserId, 0));
        } else if (advertiser == null && hidden) {
            Logger.debug(TAG, "Generated first reward for silent connect");
            
            int points = rewardPoints;
            
            // Capped to the configured maximum before conversion; e.g. with a maximum of 100, a
            // claim of 150 points gives 100.
            if (points > config.getMaxPointsPerReward()) {
                Logger.debug(TAG, "Capping reward {0} to {1}", rewardPoints, config.getMaxPointsPerReward());
                points = config.getMaxPointsPerReward();
            }
            
            // Example with exchange rate 0.5: 1 point gives (int) 0.5 = 0 currency, so currency is
            // raised to 1 and points become ceil(1 / 0.5) = 2.
            int vcAmount = (int)(points * config.getExchangeRate());
            
            if (vcAmount < 1) {// check if are less VC then 1, we need set it to 1
                vcAmount = 1;
                points = (int) Math.ceil(vcAmount / config.getExchangeRate()); // get bee7 points value for vcAmount
            }
            reward = new Reward(points, advertiserId, 0);
            reward.setVirtualCurrencyAmount(vcAmount);
            reward.setHidden(hidden);
            
            return reward;
        }

        // The mismatch subclass lets the two shared-storage scanners keep an entry for each other
        // instead of deleting it.
        if (!advertiser.isAnyRewardStrategySupported(rewardStrategies)) {
            Logger.warn(TAG, "Claiming advertiser reward strategy mismatch.");
            throw new ClaimRewardStrategyMismatchException("Advertiser reward strategy", new Reward(rewardPoints, advertiserId, advertiser.getCampaignId()));
        }
        
        boolean capped = false;
        // For a rewarding click the incoming points are ignored and replaced by the time-based
        // value. A value of 0 returns null, which callers treat as no reward. Other strategies are
        // capped at the maximum and flagged as capped.
        if (rewardStrategies.contains(RewardStrategy.LOCAL_REWARDING_CLICK)) {
            int points = calculateRewardingClickReward(advertiser, clickTimestamp);

            if (points == 0) {
                Logger.debug(TAG, "No rewarding click points returned for {0}", advertiserId);
                return null;
            }

            rewardPoints = points;
        } else {
            if (rewardPoints > config.getMaxPointsPerReward()) {
                capped = true;
                Logger.debug(TAG, "Capping reward {0} to {1}", rewardPoints, config.getMaxPointsPerReward());
                rewardPoints = config.getMaxPointsPerReward();
            }
        }

        // The int cast truncates; e.g. 7 points at rate 1.5 gives 10.
        int vcAmount = (int) (rewardPoints * config.getExchangeRate());

        // The one-unit minimum applies only to the click strategies. A server or sync reward that
        // converts to 0 stays 0.
        if (rewardStrategies.contains(RewardStrategy.LOCAL_REWARDING_CLICK)
                || rewardStrategies.contains(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
            // check if are less VC then 1, we need set it to 1
            if (vcAmount < 1) {
                vcAmount = 1;
                // get bee7 points value for vcAmount
                rewardPoints = (int) Math.ceil(vcAmount / config.getExchangeRate());
            }
        }

        String advertiserName = advertiser == null ? null : advertiser.getName();
        Map<String, String> advertiserL10nNames = advertiser == null ? null : advertiser.getAssets().getL10nNames();
        String advertiserShortName = advertiser == null ? null : advertiser.getShortName();
        Map<String, String> advertiserL10nShortNames = advertiser == null ? null : advertiser.getAssets().getL10nShortNames();
        String advertiserDescription = advertiser == null ? null : advertiser.getDescription();
        Map<String, String> advertiserL10nDescriptions = advertiser == null ? null : advertiser.getAssets().getL10nDescriptions();
        Map advertiserSizeIconUrls = advertiser == null ? null : advertiser.getAssets().getSizeIconUrls();
        // The reward carries localized names, descriptions and icon URLs from the advertiser's
        // assets, plus whether capping occurred.
        reward = new Reward(rewardPoints, vcAmount, advertiserId, advertiserName, advertiserL10nNames, advertiserShortName,
                advertiserL10nShortNames, advertiserDescription, advertiserL10nDescriptions, advertiserSizeIconUrls,
                capped, advertiser.getCampaignId());

        return reward;
    }

    /**
     * Calculate points for click-to-install ad.
     *
     * @param advertiser Advertiser to use to calculate points.
     * @param clickTimestamp Click timestamp in milliseconds.
     * @return Points to reward. Can return 0 which means that no points can be
     *         given.
     */
    private int calculateRewardingClickReward(Advertiser advertiser, long clickTimestamp) {
        // Scales points linearly with the time since the click. This happens only for a click in
        // the past and an advertiser whose maximum time is positive; otherwise the result is 0.
        // Below the minimum time the result is 0, and above the maximum time it is the maximum
        // value. Example: min time 1000, max time 10000, min value 10, max value 100, with 5500 ms
        // elapsed: t = 4500 / 10000 = 0.45 and points = (int) (10 + 90 * 0.45) = 50.
        long currentTimestamp = System.currentTimeMillis();
        int points = 0;
        if (clickTimestamp > 0 && clickTimestamp < currentTimestamp &&
                advertiser.getClickRewardMaxTime() > 0) {
            long timeDiff = currentTimestamp - clickTimestamp;

            if (timeDiff < advertiser.getClickRewardMinTime()) {
                return points;
            }

            if (timeDiff > advertiser.getClickRewardMaxTime()) {
                return advertiser.getClickRewardMaxValue();
            }

            float t = (float) (timeDiff - advertiser.getClickRewardMinTime()) /
                    advertiser.getClickRewardMaxTime();
            points = (int) (advertiser.getClickRewardMinValue() +
                    (advertiser.getClickRewardMaxValue() - advertiser.getClickRewardMinValue()) * t);

            Logger.debug(TAG, "Returning {0} points for rewarding click for {1}",
                    points, advertiser.getId());
        }

        return points;
    }

    /**
     * Parse and create claim data.
     *
     * @param dataS Claim data string.
     * @return Claim data.
     * @throws JSONException
     * @throws SignatureException
     */

    protected ClaimData parseClaimData(String dataS)
            throws JSONException, SignatureException {
        // The decoded string is parsed together with this app's package name. JSON and signature
        // failures propagate to the claim methods.
        String packageName = getContext().getPackageName();
        ClaimData claimData = new ClaimData(dataS, packageName);

        return claimData;
    }

    /**
     * Claims all available rewards from various sources.
     */
    public void postClaimAllRewards(final Uri data, final PublisherConfiguration config, boolean useRewardingSvcOnly, final TaskFeedback<RewardCollection> feedback) {
        // The first stages run on the caller's thread: the LOCAL_SYNC URI, then rewarding-service
        // entries, then shared-storage entries, then common rewarding clicks. The rest is
        // scheduled on the executor through postDelayedClaimAllRewards. Each stage's rewards go to
        // onResults. The first stage error goes to onError and stops the remaining stages.
        // claimedMap is the persisted snapshot, and newClaimedMap collects this pass's signatures.
        feedback.onStart();
        
        SharedPreferences claimedSp = getContext().getSharedPreferences(PREF_CLAIMED_REWARDS, Context.MODE_PRIVATE);
        Map<String, ?> claimedMap = claimedSp.getAll();
        
        Map<String, Long> newClaimedMap = new HashMap<String, Long>();

        // rewardsByStrategy carries only the current stage's rewards for onResults. rewardsAll
        // accumulates every stage for the final onFinish, each stage already merged per app, as
        // merging adds into the first reward in place.
        final ArrayList<Reward> rewardsByStrategy = new ArrayList<Reward>(3);
        ArrayList<Reward> rewardsAll = new ArrayList<Reward>(3);
        Exception err = null;
        
        // A null URI or unsupported LOCAL_SYNC skips this stage. Missing claim data is ignored and
        // a ClaimRewardException is only tracked, but invalid JSON or an unexpected error ends the
        // whole pass.
        if (data != null && config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
            Logger.debug(TAG, "Claiming reward from URI {0}...", data);
            
            Reward reward;
            try {
                reward = claimReward(data, config, true, claimedMap, newClaimedMap, RewardStrategy.LOCAL_SYNC);
                
                if (reward != null) {
                    fireRewardClaimedEvent(reward, false);
        
                    rewardsByStrategy.clear();
                    rewardsByStrategy.add(reward);
                    rewardsAll.addAll(rewardsByStrategy);
                    
                    feedback.onResults(new RewardCollection(rewardsByStrategy));
        
                    Logger.debug(TAG, "Claimed reward: {0}", reward);
                }
            } catch (ClaimRewardException e) {
                Logger.debug(TAG, e, "Error claiming reward");
                fireRewardClaimedFailEvent(e);
            } catch (JSONException e) {
                String error = "Invalid claim data";
                Logger.debug(TAG, error);
                fireRewardClaimedFailEvent(new ClaimRewardException(error));
                err = e;
            }  catch (Exception ex) {
                String error = "Unknown error for claim reward " + ex.getMessage();
                Logger.error(TAG, ex,error);
                fireRewardClaimedFailEvent(new ClaimRewardException(error));
                err = ex;
            }
        }
        
        if (err != null) {
            feedback.onError(err);
            return;
        } else {
            try {
                // The service entries are read now and read again by the delayed step. Signatures
                // claimed here return null there, so they aren't counted twice.
                Collection<Reward> serviceRewards = parseClaimDataFromService(config, claimedMap, newClaimedMap);
                if (serviceRewards != null && !serviceRewards.isEmpty()) {
                    rewardsByStrategy.clear();
                    rewardsByStrategy.addAll(serviceRewards);
                    Collection<Reward> appRewards = accumulateRewardsPerApp(rewardsByStrategy);
                    rewardsAll.addAll(appRewards);
                    
                    feedback.onResults(new RewardCollection(appRewards));
                }
            } catch (ClaimRewardException e) {
                err = e;
            }
        }
        if (err != null) {
            feedback.onError(err);
            return;
        } else {
            try {
                Collection<Reward> sharedStorageRewards = parseClaimDataFromSharedStorage(config, claimedMap, newClaimedMap);
                if (sharedStorageRewards != null && !sharedStorageRewards.isEmpty()) {
                    rewardsByStrategy.clear();
                    rewardsByStrategy.addAll(sharedStorageRewards);
                    Collection<Reward> appRewards = accumulateRewardsPerApp(rewardsByStrategy);
                    rewardsAll.addAll(appRewards);

                    feedback.onResults(new RewardCollection(appRewards));
                }
            } catch (ClaimRewardException e) {
                err = e;
            }
        }

        if (err != null) {
            feedback.onError(err);
            return;
        } else {
            // non-click_svc  rewarding click apps
            try {
                // Only common-source clicks are claimed here; SVC-source clicks are left for the
                // delayed step.
                Collection<Reward> rewardingClickSharedStorageRewards = prepareRewardingClickRewards(config, RewardingClickSource.COMMON);
                if (rewardingClickSharedStorageRewards != null && !rewardingClickSharedStorageRewards.isEmpty()) {
                    rewardsByStrategy.clear();
                    rewardsByStrategy.addAll(rewardingClickSharedStorageRewards);
                    Collection<Reward> appRewards = accumulateRewardsPerApp(rewardsByStrategy);
                    rewardsAll.addAll(appRewards);

                    feedback.onResults(new RewardCollection(appRewards));
                }
            } catch (ClaimRewardException e) {
                err = e;
            }
        }
        if (err != null) {
            feedback.onError(err);
            return;
        } else {
            // delayed server and claim rewarding click svc
            postDelayedClaimAllRewards(config, claimedSp, claimedMap, newClaimedMap, rewardsAll, useRewardingSvcOnly, feedback);
        }
    }

    /**
     * Claims pending rewards stored in the shared storage.
     *
     * @throws ClaimRewardException 
     */
    protected Collection<Reward> parseClaimDataFromSharedStorage(PublisherConfiguration config, Map<String, ?> claimedMap, Map<String, Long> newClaimedMap) throws ClaimRewardException {
        // Claims entries in the shared pendingRewards preferences, where each key is a claim URI,
        // accepting advertisers with either LOCAL_ASYNC or LOCAL_SYNC. Runs only when the
        // configuration supports both strategies; otherwise it returns null. Every key read is
        // removed afterward except those rejected for a strategy mismatch, which stay for
        // parseClaimDataFromService, so invalid or duplicate entries are not retried.
        ArrayList<Reward> rewards;
        
        // Check pending rewards pref file
        if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_ASYNC) ||
        		!config.isRewardStrategySupported(RewardStrategy.LOCAL_SYNC)) {
            rewards = null;
        } else {
            rewards = new ArrayList<Reward>(3);
            
            SharedPreferences sharedStorageSp = getContext().getSharedPreferences("pendingRewards", Context.MODE_PRIVATE);
            Map<String, ?> sharedStorage = sharedStorageSp.getAll();
            Set<String> signsToRemove = new HashSet<String>();
            int errorCount = 0;
            ClaimRewardException lastException = null;

            Logger.debug(TAG, "Parsing shared storage for pending rewards: {0}", sharedStorage);
            if (sharedStorage != null && sharedStorage.size() > 0) {
                for (String dataUris : sharedStorage.keySet()) {
                    // Marked for removal before the claim, so any failure still clears the entry.
                    // Only the mismatch case takes it back.
                    signsToRemove.add(dataUris);
                    Uri dataUri = Uri.parse(dataUris);

                    try {
                        List<RewardStrategy> strategies = new ArrayList<RewardStrategy>();
                        strategies.add(RewardStrategy.LOCAL_ASYNC);
                        strategies.add(RewardStrategy.LOCAL_SYNC);
                        
                        Reward reward = claimReward(dataUri, config, true, claimedMap, newClaimedMap, strategies);
                        
                        if (reward != null) {
                            fireRewardClaimedEvent(reward, false);
                            
                            rewards.add(reward);
                            Logger.debug(TAG, "Claimed reward: {0}", reward);
                        } else {
                            Logger.debug(TAG, "Already claimed");
                        }
                    } catch (JSONException e) {
                        String error = "Invalid claim data";
                        Logger.debug(TAG, error);
                        fireRewardClaimedFailEvent(new ClaimRewardException(error));
                    } catch (ClaimRewardStrategyMismatchException ex) {
                        Logger.debug(TAG, "Reverted from this list because it will be claimed for reward svc");
                        signsToRemove.remove(dataUris);
                    } catch (ClaimRewardException cre) {
                        String error = "Canceled claiming reward - claim error";
                        Logger.debug(TAG, error);
                        fireRewardClaimedFailEvent(cre);
                    } catch (Exception ex) {
                        String error = "Unknown error for claim reward " + ex.getMessage();
                        Logger.error(TAG, ex, error);
                        fireRewardClaimedFailEvent(new ClaimRewardException(error));
                    }
                }
                
                // Clear shared storage
                Editor sharedStorageEditor = sharedStorageSp.edit();
                for (String sign : signsToRemove) {
                    sharedStorageEditor.remove(sign);
                }
                sharedStorageEditor.commit();
                
                if (errorCount != 0) {
                    throw lastException;
                }
            }
        }
        
        return rewards;
    }
    
    /**
     * Claims rewards fetched from the server.
     *
     * @throws ClaimRewardException 
     */
    protected Collection<Reward> getServerRewards(PublisherConfiguration config) throws ClaimRewardException {
        // Fetches pending server-side rewards as a map of advertiser id to points and claims each
        // one under SERVER_ASYNC with no click time. A failed claim is tracked and skipped. A
        // fetch failure or an empty map yields null.
        Collection<Reward> rewards;

        if (!config.isRewardStrategySupported(RewardStrategy.SERVER_ASYNC)) {
            rewards = null;
        } else {
            try {
                Map<String, Integer> serverRewards = backendCommunication.fetchServerRewards(false);
                if (serverRewards == null || serverRewards.isEmpty()) {
                    rewards = null;
                } else {
                    rewards = new ArrayList<Reward>();
                    for (Map.Entry<String, Integer> rewardEntry : serverRewards.entrySet()) {
                        try {
                            Reward reward = claimReward(rewardEntry.getValue(), rewardEntry.getKey(), config, RewardStrategy.SERVER_ASYNC, 0);
                            fireRewardClaimedEvent(reward, false);
                            rewards.add(reward);
                        } catch (ClaimRewardException ex) {
                            Logger.error(TAG, ex, "Failed to claim server reward");
                            fireRewardClaimedFailEvent(ex);
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to fetch server rewards: {0}", ex.getMessage());
                rewards = null;
            }
        }

        return rewards;
    }

    /**
     * Turns recorded rewarding clicks for one source into rewards; each stored value is a click
     * timestamp in milliseconds. The claim uses a placeholder of 1 point, which passes validation
     * and is then replaced by calculateRewardingClickReward. SVC-source rewards are tracked as
     * fallback rewards. Every loaded click is removed afterward whether it was claimed or not. A
     * timestamp that fails to parse aborts the whole batch before removal and returns null.
     */
    protected Collection<Reward> prepareRewardingClickRewards(PublisherConfiguration config,
                                                              RewardingClickSource source) throws ClaimRewardException {
        Collection<Reward> rewards;

        // Gated on LOCAL_REWARDING_CLICK for both sources, SVC included.
        if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK)) {
            rewards = null;
        } else {
            try {
                Map<String, String> clickedApps = stateStore.loadRewardingClickApps(source);
                if (clickedApps == null || clickedApps.isEmpty()) {
                    rewards = null;
                } else {
                    rewards = new ArrayList<Reward>();
                    for (Map.Entry<String, String> clickedApp : clickedApps.entrySet()) {
                        long clickTimestamp = Long.parseLong(clickedApp.getValue());

                        try {
                            Reward reward = claimReward(1, clickedApp.getKey(), config,
                                    RewardStrategy.LOCAL_REWARDING_CLICK, clickTimestamp);
                            if (reward != null) {
                                if (source == RewardingClickSource.SVC) {
                                    fireRewardClaimedEvent(reward, true);
                                } else {
                                    fireRewardClaimedEvent(reward, false);
                                }

                                rewards.add(reward);
                            }
                        } catch (ClaimRewardNotInstalledException ex) {
                            Logger.debug(TAG, "Failed to claim click reward because advertiser is not installed.");
                        } catch (ClaimRewardException ex) {
                            Logger.debug(TAG, "Failed to claim click reward: " + ex.toString());
                            fireRewardClaimedFailEvent(ex);
                        }
                    }

                    // Remove click rewards anyway
                    stateStore.removeRewardingClickApps(clickedApps.keySet(), source);
                }
            } catch (Exception ex) {
                Logger.error(TAG, "Failed to prepare rewarding click rewards: {0}", ex.getMessage());
                rewards = null;
            }
        }

        return rewards;
    }

    /**
     * Claims pending rewards stored in the shared storage by the rewarding service.
     *
     * @throws ClaimRewardException 
     */
    protected Collection<Reward> parseClaimDataFromService(PublisherConfiguration config, Map<String, ?> claimedMap, Map<String, Long> newClaimedMap) throws ClaimRewardException {
        // Claims shared-storage entries whose advertisers support LOCAL_REWARDING_CLICK_SVC,
        // reading the same pendingRewards file as parseClaimDataFromSharedStorage. Mismatched
        // entries are kept for that scanner. All others are removed, including those for apps that
        // are not installed. Each claimed app's SVC rewarding-click record is also dropped, so the
        // delayed fallback won't reward that click again.
        ArrayList<Reward> rewards;

        // Check pending rewards pref file
        if (!config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
            rewards = null;
        } else {
            rewards = new ArrayList<Reward>(3);
            
            SharedPreferences sharedStorageSp = getContext().getSharedPreferences("pendingRewards", Context.MODE_PRIVATE);
            Map<String, ?> sharedStorage = sharedStorageSp.getAll();
            Set<String> signsToRemove = new HashSet<String>();
            Set<String> appsToRemove = new HashSet<String>();
            int errorCount = 0;
            ClaimRewardException lastException = null;
            
            Logger.debug(TAG, "Parsing shared storage for pending rewards: {0}", sharedStorage);
            if (sharedStorage != null && sharedStorage.size() > 0) {
                for (String dataUris : sharedStorage.keySet()) {
                    Uri dataUri = Uri.parse(dataUris);
                    signsToRemove.add(dataUris);

                    try {
                        Reward reward = claimReward(dataUri, config, true, claimedMap, newClaimedMap, RewardStrategy.LOCAL_REWARDING_CLICK_SVC);
                        
                        if (reward != null) {
                            fireRewardClaimedEvent(reward, false);
                            
                            rewards.add(reward);
                            Logger.debug(TAG, "Claimed reward: {0}", reward);
                            
                            // Rewarding click of this app is claimed, so remove it
                            appsToRemove.add(reward.getAppId());
                        } else {
                            Logger.debug(TAG, "Already claimed");
                        }
                    } catch (JSONException e) {
                        String error = "Invalid claim data";
                        Logger.debug(TAG, error);
                        fireRewardClaimedFailEvent(new ClaimRewardException(error));
                    } catch (ClaimRewardNotInstalledException ex) {
                        String error = "Canceled claiming reward - app not installed";
                        Logger.debug(TAG, error);
                        fireRewardClaimedFailEvent(ex);
                    } catch (ClaimRewardStrategyMismatchException ex) {
                        Logger.debug(TAG, "Reverted from this list because it will be claimed for local_async");
                        signsToRemove.remove(dataUris);
                    } catch (ClaimRewardException cre) {
                        String error = "Canceled claiming reward - claim error";
                        Logger.debug(TAG, error);
                        fireRewardClaimedFailEvent(cre);
                    } catch (Exception ex) {
                        String error = "Unknown error for claim reward " + ex.getMessage();
                        Logger.error(TAG, ex,error);
                        fireRewardClaimedFailEvent(new ClaimRewardException(error));
                    }
                }
                
                // Clear shared storage and rewarding click apps
                Editor sharedStorageEditor = sharedStorageSp.edit();
                for (String sign : signsToRemove) {
                    sharedStorageEditor.remove(sign);
                }
                sharedStorageEditor.commit();
                stateStore.removeRewardingClickApps(appsToRemove, RewardingClickSource.SVC);
                
                if (errorCount != 0) {
                    throw lastException;
                }
            }
        }
        
        return rewards;
    }
    
    /**
     * Merges rewards by app id, adding points and currency into the first reward seen for each
     * app; this changes that object in place. Example: A 10, A 5, B 3 gives A 15 and B 3. The
     * result follows HashMap iteration order, not input order.
     */
    private Collection<Reward> accumulateRewardsPerApp(Collection<Reward> rewards) {
        HashMap<String, Reward> map = new HashMap<String, Reward>(5);
        for (Reward r : rewards) {
            if (map.containsKey(r.getAppId())) {
                Reward firstReward = map.get(r.getAppId());
                firstReward.addRewardAmount(r.getBee7Points(), r.getVirtualCurrencyAmount());
            } else {
                map.put(r.getAppId(), r);
            }
                
        }
        
        return map.values();
    }

    /**
     * onStart is called on the caller's thread before posting, while finish and error go through
     * the wrapper from the worker. Only IOException is caught. The result string on success is
     * empty.
     */
    public void postClearDeviceState(final String bee7VendorKey, final String bee7VendorId,
            final TaskFeedback<String> feedback) {
        final HandlerTaskFeedbackWrapper<String> feedbackWrapper = new HandlerTaskFeedbackWrapper<String>(feedback);

        feedback.onStart();
        executor.post(new Runnable() {

            @Override
            public void run() {
                try {
                    backendCommunication.clearDeviceState(bee7VendorKey, bee7VendorId, false);
                    feedbackWrapper.onFinish("");
                } catch (IOException e) {
                    feedbackWrapper.onError(e);
                }
            }
        });
    }

    /**
     * Finishes a claim-all pass on the executor after a delay. The delay is 100 ms normally, or
     * the rewarding-service timeout plus one second when LOCAL_REWARDING_CLICK_SVC is on; e.g. a 5
     * s timeout waits 6000 ms. It reads the service entries again, then either just clears the SVC
     * clicks or falls back to claiming them, then claims server rewards. Last, it persists this
     * pass's signatures, prunes old ones and reports the merged total.
     */
    public void postDelayedClaimAllRewards(final PublisherConfiguration config, final SharedPreferences claimedSp, final Map<String, ?> claimedMap, final Map<String, Long> newClaimedMap, final ArrayList<Reward> rewardsAll, final boolean useRewardingSvcOnly, final TaskFeedback<RewardCollection> feedback) {
        long delay = 100;
        if (config.isRewardStrategySupported(RewardStrategy.LOCAL_REWARDING_CLICK_SVC)) {
            delay = (config.getRewardingSvcTimeout() + 1) * 1000;
            Logger.debug(TAG, "Delayed claim all rewards: " + delay);
        }

        final ArrayList<Reward> rewardsByStrategy = new ArrayList<Reward>(3);
        final HandlerTaskFeedbackWrapper<RewardCollection> feedbackWrapper = new HandlerTaskFeedbackWrapper<RewardCollection>(feedback);
        executor.postDelayed(new Runnable() {
            @Override
            public void run() {
                Exception err = null;
                try {
                    // Signatures already claimed earlier in this pass return null here and are not
                    // counted twice.
                    Collection<Reward> serviceRewards = parseClaimDataFromService(config, claimedMap, newClaimedMap);
                    if (serviceRewards != null && !serviceRewards.isEmpty()) {
                        rewardsByStrategy.clear();
                        rewardsByStrategy.addAll(serviceRewards);
                        Collection<Reward> appRewards = accumulateRewardsPerApp(rewardsByStrategy);
                        rewardsAll.addAll(appRewards);

                        feedbackWrapper.onResults(new RewardCollection(appRewards));
                    }
                } catch (ClaimRewardException e) {
                    err = e;
                }

                if (err != null) {
                    feedbackWrapper.onError(err);
                    return;
                } else {
                    // With useRewardingSvcOnly, the SVC clicks are dropped unclaimed, so no
                    // time-based fallback reward is given for them.
                    if (useRewardingSvcOnly) {
                        Logger.debug(TAG, "No fallback for rewarding svc claim");
                        // still clear rewarding click apps
                        try {
                            Map<String, String> clickedApps = stateStore.loadRewardingClickApps(RewardingClickSource.SVC);
                            stateStore.removeRewardingClickApps(clickedApps.keySet(), RewardingClickSource.SVC);
                        } catch (Exception ex) {
                            Logger.error(TAG, ex, "Failed to clean up rewarding click svc apps");
                        }
                    } else {
                        Logger.debug(TAG, "Fallback for rewarding svc claim");
                        try {
                            Collection<Reward> rewardingClickSharedStorageRewards = prepareRewardingClickRewards(config, RewardingClickSource.SVC);
                            if (rewardingClickSharedStorageRewards != null && !rewardingClickSharedStorageRewards.isEmpty()) {
                                rewardsByStrategy.clear();
                                rewardsByStrategy.addAll(rewardingClickSharedStorageRewards);
                                Collection<Reward> appRewards = accumulateRewardsPerApp(rewardsByStrategy);
                                rewardsAll.addAll(appRewards);

                                feedbackWrapper.onResults(new RewardCollection(appRewards));
                            }
                        } catch (ClaimRewardException e) {
                            err = e;
                        }

                        if (err != null) {
                            feedbackWrapper.onError(err);
                            return;
                        }
                    }

                    try {
                        Collection<Reward> serverRewards = getServerRewards(config);

                        if (serverRewards != null && !serverRewards.isEmpty()) {
                            rewardsByStrategy.clear();
                            rewardsByStrategy.addAll(serverRewards);
                            // Server rewards go to onResults without per-app merging; they are
                            // merged only in the final onFinish.
                            rewardsAll.addAll(rewardsByStrategy);

                            feedbackWrapper.onResults(new RewardCollection(rewardsByStrategy));
                        }
                    } catch (ClaimRewardException e) {
                        err = e;
                    }

                    if (err != null) {
                        feedbackWrapper.onError(err);
                    } else {
                        // successful claim here, so update duplicate detection
                        if (!newClaimedMap.isEmpty()) {
                            // Reached only when every stage succeeded, so an error in any stage
                            // leaves this pass's signatures unrecorded.
                            for (Map.Entry<String, Long> claim : newClaimedMap.entrySet()) {
                                claimedSp.edit().putLong(claim.getKey(), claim.getValue().longValue()).commit();
                            }
                        }

                        // Old signatures are pruned at ten refresh intervals; e.g. a 3600 s
                        // interval sets the threshold 36,000,000 ms before now. Only the snapshot
                        // taken when the pass began is scanned, so signatures added in this pass
                        // are not pruned.
                        long timeThreshold = System.currentTimeMillis();
                        timeThreshold -= 10 * (config.getRefreshIntervalSeconds() * 1000);
                        if (!claimedMap.isEmpty()) {
                            // Remove old entries
                            for (Map.Entry<String, ?> entry : claimedMap.entrySet()) {
                                // Values are read as Long, matching the putLong writes.
                                Long timestamp = (Long) entry.getValue();
                                if (timeThreshold > timestamp) {
                                    claimedSp.edit().remove(entry.getKey()).commit();
                                }
                            }

                        }

                        // When no stage claimed anything, the pass ends in onCancel rather than an
                        // empty finish.
                        if (rewardsAll == null || rewardsAll.isEmpty()) {
                            feedbackWrapper.onCancel();
                        } else {
                            feedbackWrapper.onFinish(new RewardCollection(accumulateRewardsPerApp(rewardsAll)));
                        }
                    }
                }
            }
        }, delay);
    }

    /**
     * Reports to the backend which of the queried advertiser ids are installed, once the
     * configuration and its query section are enabled and non-empty. Only the STATE field is
     * handled. Installed apps get the value installed; the others are left out of the result
     * entirely, so the map sent can be empty. Failures are only logged.
     */
    public void postQueryAdvertisers(final PublisherConfiguration config) {

        executor.post(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "Query advertisers ...");
                if (config == null || !config.isEnabled()) {
                    Logger.debug(TAG, "Query advertisers aborted");
                    return;
                } else {
                    if (config.getAdvertisersQuery() == null || !config.getAdvertisersQuery().isEnabled() ||
                            config.getAdvertisersQuery().getAdvertisers() == null ||
                            config.getAdvertisersQuery().getAdvertisers().isEmpty()) {
                        Logger.debug(TAG, "Query advertisers aborted, no entries");
                        return;
                    }
                }

                HashMap<String, Map<QueryAdvertiserFields, String>> result = new HashMap<String, Map<QueryAdvertiserFields, String>>();
                try {
                    List<String> advertisers = config.getAdvertisersQuery().getAdvertisers();
                    List<QueryAdvertiserFields> details = config.getAdvertisersQuery().getDetails();
                    for (String id : advertisers) {
                        for (QueryAdvertiserFields field : details) {
                            switch (field) {
                                case STATE:
                                    boolean installed = Utils.isAppInstalled(getContext(), id);
                                    if (installed) {
                                        Logger.debug(TAG, "Found installed advertiser " + id);
                                        if (result.containsKey(id)) {
                                            result.get(id).put(field, "installed");
                                        } else {
                                            Map<QueryAdvertiserFields, String> map = new HashMap<QueryAdvertiserFields, String>();
                                            map.put(field, "installed");
                                            result.put(id, map);
                                        }
                                    }

                                    break;

                                default:
                                    break;
                            }
                        }
                    }

                    backendCommunication.sendQueriedAdvertisers(result, config.getConfigurationTimestamp(), false);
                    Logger.debug(TAG, "Query advertisers done");
                } catch (Exception e) {
                    Logger.error(TAG, e, "Error querying advertisers");
                }
            }
        });

    }

    /**
     * Reports conversions for pending-install apps that are now installed and not yet reported,
     * using a tracking preferences file as the record of reported ids. Ids are marked only after
     * the send succeeds, so a failed send is retried on the next call. Pending ids are not removed
     * here.
     */
    public void postTrackConversions() {
        executor.post(new Runnable() {
            @Override
            public void run() {
                if (!pendingInstallAdvertiserIds.isEmpty()) {
                    Set<String> installedIds = new HashSet<String>();
                    Set<String> trackedIds = new HashSet<String>();
                    Map<String, ?> trackedMap = getContext().getSharedPreferences("bee7TrackingServiceConf", Context.MODE_PRIVATE).getAll();
                    // Only the keys are used, as a lookup set; with no stored entries the set
                    // stays empty.
                    if (trackedMap != null && !trackedMap.isEmpty()) {
                        trackedIds = trackedMap.keySet();
                    }

                    for (String id : pendingInstallAdvertiserIds) {
                        if (Utils.isAppInstalled(getContext(), id)) {
                            if (!trackedIds.contains(id)) {
                                installedIds.add(id);
                            }
                        }
                    }

                    if (!installedIds.isEmpty()) {
                        try {
                            backendCommunication.sendConversionsInfo(installedIds, "", false);
                            for (String id : installedIds) {
                                getContext().getSharedPreferences("bee7TrackingServiceConf", Context.MODE_PRIVATE).edit().putBoolean(id, true).commit();
                                Logger.debug(TAG, "Tracked conversion for: " + id);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, e, "Failed to send tracked conversions");
                        }
                    }
                }
            }
        });

    }
    
    /**
     * Tracks impressions for game-wall offers on the worker. Loading time is the gap between now
     * and the configuration timestamp. Offers that are not AppOfferImpl are skipped. The
     * advertiser comes from the offer itself, or else from installed and then server advertisers.
     * Layout and unit types are sent as enum ordinals, so reordering those enums changes the
     * reported values.
     */
    public void postAppOffersImpression(final List<AppOfferWithResult> offers, final PublisherConfiguration config) {
        if (offers == null || offers.size() <= 0) {
            Logger.debug(TAG, "Impressions data not provided");
            return;
        }
        executor.post(new Runnable() {
            @Override
            public void run() {
                for (AppOfferWithResult offerWithResult : offers) {
                    if (offerWithResult.getAppOffer() == null) {
                        continue;
                    }
                    String id = offerWithResult.getAppOffer().getId();
                    int positionX = offerWithResult.getGameWallPosition().first;
                    int positionY = offerWithResult.getGameWallPosition().second;
                    String videoButtonImpression = "";
                    if (offerWithResult.isVideoOffered()) {
                        videoButtonImpression = "video";
                    }
                    long loadingTime = System.currentTimeMillis() - config.getConfigurationTimestamp();

                    // only offers backed by a configuration are tracked
                    if (offerWithResult.getAppOffer() instanceof AppOfferImpl) {
                        AppOfferImpl offer = (AppOfferImpl) offerWithResult.getAppOffer();
                        Advertiser advertiser = offer.getConfiguration();

                        if (advertiser == null) {
                            // from local configuration
                            for (Advertiser installedAd : config.getInstalledAdvertisers()) {
                                if (id.equals(installedAd.getId())) {
                                    advertiser = installedAd;
                                    break;
                                }
                            }

                            if (advertiser == null) {
                                // from server configuration
                                for (Advertiser serverAd : config.getAdvertisers()) {
                                    if (id.equals(serverAd.getId())) {
                                        advertiser = serverAd;
                                        break;
                                    }
                                }
                            }
                        }

                        if (advertiser == null) {
                            Logger.debug(TAG, "Failed to find advertiser configuration:" + id);
                        } else {
                            fireImpressionEvent(id, positionX, positionY, loadingTime, advertiser.getServingId(), advertiser.getCampaignId(), videoButtonImpression,
                                    offerWithResult.getLayoutType().ordinal(),
                                    offerWithResult.getUnitType().ordinal());
                        }
                    }
                }
            }
        });

    }
    
    /**
     * Parses impressions from a comma-separated list of app id and position pairs, e.g.
     * a.b,1,c.d,2. A blank id skips its pair, and a non-numeric position skips that id, but an id
     * with no position ends the whole loop. Needs at least two items and an enabled configuration.
     */
    public void postAppOffersImpression(final String data, final PublisherConfiguration config) {
        if (!Utils.hasText(data) || config == null || !config.isEnabled()) {
            return;
        }
        final String[] splittedData = data.split(",");
        if (splittedData == null || splittedData.length < 2) {
            Logger.debug(TAG, "Impressions data not provided");
            return;
        }
        executor.post(new Runnable() {
            @Override
            public void run() {
                // pairs of app id and position
                for (int i = 0; i < splittedData.length; i += 2) {
                    String id = splittedData[i];
                    if (!Utils.hasText(id)) {
                        Logger.debug(TAG, "Missing app id in impression data");
                        continue;
                    }
                    if (splittedData.length <= i + 1) {
                        Logger.debug(TAG, "Missing position in impression data for: " + id);
                        return;
                    }
                    int position;
                    try {
                        position = Integer.parseInt(splittedData[i + 1]);
                    } catch (Exception e) {
                        Logger.debug(TAG, "Missing position in impression data for: " + id);
                        continue;
                    }
                    long loadingTime = System.currentTimeMillis() - config.getConfigurationTimestamp();

                    Advertiser advertiser = null;

                    // from local configuration
                    for (Advertiser installedAd : config.getInstalledAdvertisers()) {
                        if (id.equals(installedAd.getId())) {
                            advertiser = installedAd;
                            break;
                        }
                    }

                    if (advertiser == null) {
                        // from server configuration
                        for (Advertiser serverAd : config.getAdvertisers()) {
                            if (id.equals(serverAd.getId())) {
                                advertiser = serverAd;
                                break;
                            }
                        }
                    }

                    if (advertiser == null) {
                        Logger.debug(TAG, "Failed to find advertiser configuration:" + id);
                    } else {
                        fireImpressionEvent(id, position, loadingTime, advertiser.getServingId(), advertiser.getCampaignId(), "");
                    }
                }

            }
        });
    }
    
    /**
     * The advertiser lookup and the event hand-off both happen on the worker. Unknown ids are
     * logged and dropped.
     */
    public void postVideoWatchedEvent(final String id, final int percentage, final long duration, final PublisherConfiguration config) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(id, config);

                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + id);
                } else {
                    fireVideoWatchedEvent(id, percentage, duration, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }
    
    /**
     * Get {@link Advertiser} configuration by app id.
     * 
     * @param id app id
     * @param config configuration object
     * @return {@link Advertiser} or <code>null</code>
     */
    private Advertiser getAdvertiserConfiguration(String id, PublisherConfiguration config) {
        // Searches server advertisers before installed ones, the reverse of the other lookups
        // here, so an id in both lists resolves to the server entry.
        Advertiser advertiser = null;

        // first try to find in server config
        for (Advertiser serverAd : config.getAdvertisers()) {
            if (id.equals(serverAd.getId())) {
                advertiser = serverAd;
                break;
            }
        }

        if (advertiser == null) {
            // from local configuration
            for (Advertiser installedAd : config.getInstalledAdvertisers()) {
                if (id.equals(installedAd.getId())) {
                    advertiser = installedAd;
                    break;
                }
            }
        }
        return advertiser;
    }

    /**
     * Posts to the executor, so the tracking helper is called from the worker thread and not the
     * caller's.
     */
    public void fireVideoWatchedEvent(final String id, final int percentage, final long duration, final String servingId, final long campaignId) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addVideoWatchedEvent(id, percentage, duration, servingId, campaignId);
            }
        });
    }
    
    /**
     * Fire video start event.
     * 
     * @param id advertiser id
     * @param config configuration object
     */
    public void fireVideoStartEvent(final String id, final PublisherConfiguration config) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(id, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + id);
                } else {
                    trackingEventHelper.addVideoStartEvent(id, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }
    
    /**
     * fallbackReward is true only for SVC-source rewarding clicks in this class.
     */
    public void fireRewardClaimedEvent(final Reward reward, final boolean fallbackReward) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherRewardClaimed(reward, fallbackReward);
            }
        });
    }

    /**
     * Reports the reward attached to the exception together with its message.
     */
    public void fireRewardClaimedFailEvent(final ClaimRewardException e) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherRewardClaimedFail(e.getReward(), e.getMessage());
            }
        });
    }
    
    public void fireRewardingServiceFailEvent(final String message) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherServiceFail(message);
            }
        });
    }
    
    public void fireRewardingServiceCreateFailEvent(final String details) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherServiceCreateFail(details);
            }
        });
    }
    
    /**
     * Fire advertiser application impression event.
     * 
     * @param id advertiser application id
     * @param position advertiser position
     * @param loadingTime loading time
     * @param servingId serving id
     * @param campaignId campaign id
     * @param videoButtonImpression video button impression
     */
    public void fireImpressionEvent(final String id, final long position,  
            final long loadingTime, final String servingId, final long campaignId, final String videoButtonImpression) {
        // Used by the string-based impression path, which has a single position and no layout or
        // unit types.
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherImpression(id, position, loadingTime, servingId, campaignId, videoButtonImpression);
            }
        });
    }
    
    /**
     * Fire advertiser application impression event.
     * 
     * @param id advertiser application id
     * @param positionX GW position X
     * @param positionY GW position Y
     * @param loadingTime loading time
     * @param servingId serving id
     * @param campaignId campaign id
     * @param videoButtonImpression video button impression
     * @param layoutType layout type ordinal
     * @param unitType unit type ordinal
     */
    public void fireImpressionEvent(final String id, final int positionX, final int positionY,
            final long loadingTime, final String servingId, final long campaignId, final String videoButtonImpression,
            final int layoutType, final int unitType) {
        // Used by the game-wall impression path, with a two-dimensional position plus layout and
        // unit ordinals.
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherImpression(id, positionX, positionY, loadingTime, servingId, campaignId, videoButtonImpression, layoutType, unitType);
            }
        });
    }
    
    public void fireGwButtonImpressionEvent() {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherGWButtonImpression();
            }
        });
    }
    
    /**
     * Fire Game Wall impression event.
     */
    public void fireGwImpressionEvent() {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherGWImpression();
            }
        });
    }
    
    /**
     * Fire Game Wall close button impression event.
     */
    public void fireGwCloseImpressionEvent() {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherGWCloseImpression();
            }
        });
    }
    
    public void fireAppImpressionEvent() {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherAppImpression();
            }
        });
    }
    
    /**
     * Tracked when a native offer opened an installed app directly. The HTML path uses
     * fireGwOpenFromHtmlEvent instead.
     */
    public void fireGwOpenEvent(final String advertiserAppId) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherGWOpen(advertiserAppId);
            }
        });
    }
    
    public void fireGwOpenFromHtmlEvent(final String advertiserAppId) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherGWOpenFromHtml(advertiserAppId);
            }
        });
    }
    
    public void fireAppSessionEvent(final long appOpenedTimestamp, final long appClosedTimestamp) {
        // A zero open timestamp means the session start was never marked, so no event is queued.
        if (appOpenedTimestamp == 0) {
            Logger.error(TAG, "Failed to fire app session event because start was not marked.");
            return;
        }
        
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherAppSession(appOpenedTimestamp, appClosedTimestamp);
            }
        });
    }
    
    /**
     * Fire advertiser application session event.
     * 
     * @param nextAppId advertiser application id
     * @param prevAppOpenTimeStamp advertiser application open time stamp
     * @param curAppCloseTimeStamp advertiser application close time stamp 
     */
    public void fireAdvertiserAppSessionEvent(final String nextAppId, final long prevAppOpenTimeStamp, final long curAppCloseTimeStamp) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                trackingEventHelper.addPublisherAdvertiserAppSession(nextAppId, prevAppOpenTimeStamp, curAppCloseTimeStamp);
            }
        });
    }

    @Override
    protected void reportGMSFailure(int reason) {
        // Runs on the calling thread and sends synchronously through its own backend client, not
        // the shared field, with an unknown advertising id and opt-out set to false. A missing key
        // reads as 0, which always allows a report.
        long lastTrackedTimestamp = getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE).getLong("LAST_EVENT_TS", 0);
        // report at most once per 5 days
        if (lastTrackedTimestamp <= 0
                || (System.currentTimeMillis() - lastTrackedTimestamp) >= 432000000L) {
            String advertisingId = "unknown";
            String appVersion = "";
            try {
                appVersion = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to get app version" + e.getMessage());
            }
            // When offline, nothing is sent and no timestamp is stored, so the next call tries
            // again.
            if (Utils.isOnline(getContext())) {
                int networkType;
                if (Utils.isBroadbandNetwork(getContext())) {
                    networkType = 2;
                } else {
                    networkType = 1;
                }
                // The failure reason is sent as a string inside the event. The network type is 2
                // on broadband and 1 otherwise.
                TrackingEvent trackingEvent = new TrackingEvent(networkType, // network type
                        Utils.isRooted(), // rooted
                        System.currentTimeMillis(), // timestamp
                        AbstractConfiguration.EventsGroup.GMS.toString(),
                        TrackingEventHelper.EventType.CLIENT_GMS_FAILED.toString(),
                        Utils.getPlatform(),
                        advertisingId,
                        getContext().getPackageName(),
                        "",
                        "",
                        "",
                        "",
                        getContext().getPackageName(),
                        appVersion,
                        "2.1",
                        Build.VERSION.RELEASE,
                        Build.MODEL,
                        String.valueOf(reason),
                        "",
                        0,
                        0,
                        "",
                        "",
                        0, -1, -1, -1, -1);
                // The current time also serves as the sequence number for this single event.
                trackingEvent.setSequenceNumber(System.currentTimeMillis());
                ArrayList<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>(1);
                trackingEvents.add(trackingEvent);
                PublisherBackendCommunication backendCommunication = new PublisherBackendCommunication(getContext(), getApiKey(), advertisingId, USER_AGENT, false);
                backendCommunication.setPlatform(platform);
                backendCommunication.setProxyEnabled(isProxyEnabled());
                backendCommunication.setTestVendorId(getTestVendorId());
                try {
                    backendCommunication.sendTrackingEvents(trackingEvents, advertisingId, TrackingEventHelper.AppType.PUBLISHER.toString(), false);
                    // Stored only after a successful send, so a failed send does not start the
                    // waiting period.
                    getContext().getSharedPreferences(PREF_GMS_EVENT, Context.MODE_PRIVATE)
                    .edit()
                    .putLong("LAST_EVENT_TS", System.currentTimeMillis())
                    .commit();
                } catch (Exception e) {
                    Logger.error(TAG, e, "Failed to send gms failed event");
                }
            }
        }
    }

    /**
     * Does nothing until a local-offer start has been scheduled at least once. Otherwise it sets
     * the flag and removes the waiting runnable. If that runnable already finished, the flag stays
     * set until the next postStartAppOffer or startAppOffer clears it.
     */
    public void cancelAppOffer() {
        if (startAppOfferRunnable != null) {
            stopAppOfferRunnable = true;
            executor.removeCallbacks(startAppOfferRunnable);
        }
    }
    
    /**
     * Fire video player failed event.
     * 
     * @param id advertiser application id
     * @param message error message
     * @param config configuration object
     */
    public void fireVideoFailedEvent(final String id, final String message, final PublisherConfiguration config) {
        // Like the other video events, it looks up the serving and campaign ids on the worker;
        // unknown ids are logged and dropped.
        executor.post(new Runnable() {

            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(id, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + id);
                } else {
                    trackingEventHelper.addVideoFailedEvent(id, message, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }
    
    /**
     * Fire video player video mute event.
     * 
     * @param id advertiser application id
     * @param mute <code>true</code> if sound is off
     * @param config configuration object
     */
    public void fireVideoMuteEvent(final String id, final boolean mute, final PublisherConfiguration config) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(id, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + id);
                } else {
                    trackingEventHelper.addVideoMuteEvent(id, mute, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }
    
    public void fireVideoFullscreenEvent(final String id, final PublisherConfiguration config) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(id, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + id);
                } else {
                    trackingEventHelper.addVideoFullscreenEvent(id, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }
    
    /**
     * Fire video replay event.
     * 
     * @param id advertiser application id
     * @param config configuration object
     */
    public void fireVideoReplayEvent(final String id, final PublisherConfiguration config) {
        executor.post(new Runnable() {

            @Override
            public void run() {
                Advertiser advertiser = getAdvertiserConfiguration(id, config);
                if (advertiser == null) {
                    Logger.debug(TAG, "Failed to find advertiser configuration:" + id);
                } else {
                    trackingEventHelper.addVideoReplayEvent(id, advertiser.getServingId(), advertiser.getCampaignId());
                }
            }
        });
    }
}

/*
 * Connects the activity's lifecycle events, received from an EventBus, to a GameHelper that
 * manages the Google Play Games connection, and offers achievements, leaderboard scores and
 * leaderboard screens through GameCenter. The constructor registers for four event codes, and
 * onEvent sends each one to onCreate, onStart, onStop or onActivityResult. The create event must
 * come first, because gameHelper is only built there. Sign-in results go back onto the bus as
 * events -500 and -501. Game operations check the connection first; when disconnected they do
 * nothing or only log analytics.
 */
package com.ixtenix.funnetworks.game;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class GoogleGameCenter implements GameCenter, GameHelper.GameHelperListener, EventListener {

    private Activity activity;
    /**
     * Null until the create event runs onCreate, so any method that uses it before then fails with
     * a NullPointerException.
     */
    protected GameHelper gameHelper;
    private final EventBus eventBus;

    public GoogleGameCenter(Activity activity, EventBus eventBus) {
        this.activity = activity;
        this.eventBus = eventBus;

        // -5: create, -3: start, -4: stop, -9: activity result
        eventBus.addListener(-5, this);
        eventBus.addListener(-3, this);
        eventBus.addListener(-4, this);
        eventBus.addListener(-9, this);
    }

    public void onCreate() {
        // 1 selects the games client
        gameHelper = new GameHelper(activity, 1);
        gameHelper.enableDebugLog(true);
        gameHelper.setMaxAutoSignInAttempts(0);
        gameHelper.setup(this);
    }

    public void onStart() {
        gameHelper.onStart(activity);
    }

    public void onStop() {
        gameHelper.onStop();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Result 10001 from the leaderboard screen (request 5001) drops the connection
        if (requestCode == 5001 && responseCode == 10001) {
            gameHelper.disconnect();
            // Reports the dropped connection as a failed sign-in, so bus listeners get -500 just
            // as they would for a real failure.
            onSignInFailed();
        } else {
            gameHelper.onActivityResult(requestCode, responseCode, intent);
        }
    }

    /**
     * Throws when the helper has no client. Achievement and score methods call this before
     * checking isConnected, so without a client they throw instead of quietly skipping.
     */
    private GoogleApiClient getApiClient() {
        if (gameHelper.googleApiClient == null) {
            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
        }
        return gameHelper.googleApiClient;
    }

    public void beginUserInitiatedSignIn() {
        gameHelper.beginUserInitiatedSignIn();
    }

    @Override
    public void onSignInFailed() {
        eventBus.fireEvent(-500);
    }

    @Override
    public void onSignInSucceeded () {
        eventBus.fireEvent(-501);
    }

    @Override
    public void unlockAchievement(int resId) {
        // The resource's entry name is the id sent to analytics. The resource's string value is
        // the id sent to Play Games.
        String aid = activity.getResources().getResourceEntryName(resId);
        boolean gcuser = getApiClient().isConnected();
        if (gcuser) {
            Games.Achievements.unlock(getApiClient(), activity.getString(resId));
            Analytics.logEvent("Achievement", "aid", aid, "gcuser", "1");
        } else {
            Analytics.logEvent("Achievement", "aid", aid, "gcuser", "0");
        }
    }

    @Override
    public void incrementAchievement(int resId, int value, float percent) {
        // Nothing happens while disconnected: no increment is sent and, unlike unlock and submit,
        // no analytics event is logged. The percent argument is not read here.
        if (getApiClient().isConnected()) {
            Games.Achievements.increment(getApiClient(), activity.getString(resId), value);
        }
    }

    @Override
    public void submitScore(int leaderboardIdResourceId, long value, long displayValue) {
        String lbid = activity.getResources().getResourceEntryName(leaderboardIdResourceId);
        boolean gcuser = getApiClient().isConnected();
        if (gcuser) {
            Games.Leaderboards.submitScore(getApiClient(), activity.getString(leaderboardIdResourceId), value);
            Analytics.logEvent("Leaderboard", "lbid", lbid, "gcuser", "1");
        } else {
            Analytics.logEvent("Leaderboard", "lbid", lbid, "gcuser", "0");
        }
    }

    @Override
    public void getScore(String leaderboardId, final GameCenterCallback callback) {
        if (getApiClient().isConnected()) {
            // The load runs asynchronously. The callback receives the raw score only when the
            // result is non-null, its status is STATUS_OK and a score exists. Otherwise, and
            // whenever the client is disconnected, the callback is never called.
            Games.Leaderboards.loadCurrentPlayerLeaderboardScore(
                getApiClient(), leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                    .setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                        @Override
                        public void onResult (Leaderboards.LoadPlayerScoreResult scoreResult) {
                            if (scoreResult != null) {
                                if (scoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                                    if (scoreResult.getScore() != null) {
                                        callback.callback(scoreResult.getScore().getRawScore());
                                    }
                                }
                            }
                        }
            });
        }
    }

    /**
     * @param leaderboardId
     *          If not null specific leaderboard will be shown, otherwise all leaderboards will be shown.
     * @return true if sign-in was started instead, false if leaderboards were shown
     */
    @Override
    public final boolean showLeaderboard(String leaderboardId) {
        boolean result = true;
        // This checks the client for null itself, so a missing client starts sign-in instead of
        // throwing from getApiClient.
        if (!(gameHelper.googleApiClient != null && gameHelper.googleApiClient.isConnected())) {
            beginUserInitiatedSignIn();
        } else {
            Intent intent;
            if (leaderboardId == null) {
                intent = Games.Leaderboards.getAllLeaderboardsIntent(getApiClient());
            } else {
                intent = Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardId);
            }
            // Request code 5001 is the one onActivityResult checks for the disconnect result.
            activity.startActivityForResult(intent, 5001);
            result = false;
        }
        return result;
    }

    @Override
    public void onEvent(int eventType, Object eventParams) {
        switch(eventType) {
            case(-5) : {
                onCreate();
            } break;
            case(-3) : {
                onStart();
            } break;
            case(-4) : {
                onStop();
            } break;
            case (-9) : {
                // Event -9 is expected to carry an ActivityResult; any other payload fails with a
                // ClassCastException.
                ActivityResult activityResult = (ActivityResult) eventParams;
                onActivityResult(activityResult.requestCode, activityResult.resultCode, activityResult.data);
            } break;
            default: {
                // Only the four codes registered in the constructor are handled; any other code
                // that reaches this method throws.
                throw new IllegalStateException("Unknown eventId=" + eventType);
            }
        }
    }

}

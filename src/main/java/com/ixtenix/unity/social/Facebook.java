/*
 * Connects the Facebook SDK to Unity. Unity calls the @UnityCallback methods, most of which run
 * their work on the UI thread, and each outcome goes back as a named message through
 * UnityHelper.unitySendMessageFB. The constructor subscribes to activity lifecycle events on the
 * EventBus, and onEvent forwards them to a UiLifecycleHelper, which reports session status changes
 * to call. An opened session first restores the cached profile from private shared preferences and
 * then refreshes it with a /me request; a closed session clears the profile and reports
 * LoginFailed. getUser and isLoggedIn read the shared profile fields and loggedIn flag.
 */
package com.ixtenix.unity.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.UnityCallback;
import com.ixtenix.unity.UnityHelper;

import java.util.Arrays;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves three roles at once: the session status callback handed to UiLifecycleHelper, an EventBus
 * listener and a SocialInterface. Each new instance registers its own six lifecycle listeners.
 */
public class Facebook implements Session.StatusCallback, EventListener, SocialInterface {

    /**
     * Used by getSavedUser, saveUser and clearUser. clearUser wipes the whole file, so only these
     * profile keys belong in it.
     */
    private static final String SHARED_PREFERENCES = "FB_SHARED_PREFS_01";

    private static final String USER_ID = "user_id";

    private static final String USER_FIRST_NAME = "user_first_name";

    private static final String USER_MIDDLE_NAME = "user_middle_name";

    private static final String USER_LAST_NAME = "user_last_name";

    // Activity lifecycle event ids dispatched through the EventBus
    private static final int ACTIVITY_ON_ACTIVITY_RESULT = -9;

    private static final int ACTIVITY_DESTROY = -6;

    private static final int ACTIVITY_CREATE = -5;

    private static final int ACTIVITY_PAUSE = -2;

    private static final int ACTIVITY_RESUME = -1;

    private static final int ACTIVITY_SAVE = 1;

    private Activity activity;

    private UiLifecycleHelper fbUiHelper;

    /**
     * The profile fields start empty, are loaded from preferences, are replaced by /me results and
     * are set to null on login failure. They are volatile because getUser and isLoggedIn may read
     * them on a thread other than the one that wrote them.
     */
    private volatile String userId = "";

    private volatile String first_name = "";

    private volatile String middle_name = "";

    private volatile String last_name = "";

    /**
     * Tracks the session state only; isLoggedIn also needs a non-empty userId before it reports
     * true.
     */
    private volatile boolean loggedIn;

    /**
     * The helper must exist before any lifecycle event arrives. If this object is built after the
     * create event has been dispatched, fbUiHelper.onCreate is never called for it.
     */
    public Facebook(Activity activity) {

        this.activity = activity;

        fbUiHelper = new UiLifecycleHelper(this.activity, this);

        EventBus.getInstance().addListener(ACTIVITY_DESTROY, this);
        EventBus.getInstance().addListener(ACTIVITY_PAUSE, this);
        EventBus.getInstance().addListener(ACTIVITY_RESUME, this);
        EventBus.getInstance().addListener(ACTIVITY_SAVE, this);
        EventBus.getInstance().addListener(ACTIVITY_ON_ACTIVITY_RESULT, this);
        EventBus.getInstance().addListener(ACTIVITY_CREATE, this);
    }

    /**
     * Runs for every session status change, and onEvent also calls it on resume. States that are
     * neither opened nor closed, such as opening, are ignored.
     */
    public void call(Session session, SessionState state, Exception exception) {

        new StringBuilder().append(state.isOpened()).append(", ").append(state.isClosed());

        if (state.isOpened()) {

            loggedIn = true;

            // Loading the cached profile first lets isLoggedIn return true right away for a
            // returning user, before the network request below finishes.
            getSavedUser();

            // On success the fresh profile replaces the cached one, is persisted, and
            // LoginCompleted is sent.
            Request.executeBatchAsync(Request.newMeRequest(session,
                    new Request.GraphUserCallback() {
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {

                                userId = user.getId();
                                first_name = user.getFirstName();
                                middle_name = user.getMiddleName();
                                last_name = user.getLastName();

                                saveUser();

                                fbLoginCompleted();
                            } else {
                                // A failed /me request counts as a login failure only when no
                                // usable cached id was loaded. With a cached id, the cached
                                // profile stays and no message is sent.
                                if (!isLoggedIn()) {
                                    fbLoginFailed();
                                }
                            }

                        }
                    }));

        } else if (state.isClosed()) {

            // A closed session, which includes a cancelled or failed login, wipes the profile and
            // tells Unity.
            fbLoginFailed();
        }
    }

    /**
     * Each missing key reads as "". This includes keys removed when fbLoginFailed saved null
     * values, so after a failure userId becomes "" and isLoggedIn stays false.
     */
    private void getSavedUser() {
        Assert.assertTrue(Util.isOnUiThread());

        SharedPreferences preferences = activity.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);

        userId = preferences.getString(USER_ID, "");
        first_name = preferences.getString(USER_FIRST_NAME, "");
        middle_name = preferences.getString(USER_MIDDLE_NAME, "");
        last_name = preferences.getString(USER_LAST_NAME, "");
    }

    private void saveUser() {
        Assert.assertTrue(Util.isOnUiThread());

        SharedPreferences preferences = activity.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);

        // Android's editor removes a key when putString gets null, which is how fbLoginFailed
        // clears the stored profile. commit writes synchronously before returning.
        preferences.edit().putString(USER_ID, userId).putString(USER_FIRST_NAME, first_name)
                .putString(USER_MIDDLE_NAME, middle_name).putString(USER_LAST_NAME, last_name)
                .commit();
    }

    /**
     * Removes every entry in the preferences file, not just the four profile keys. The in-memory
     * fields are left as they are.
     */
    private void clearUser() {

        SharedPreferences preferences = activity.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);

        preferences.edit().clear().commit();
    }

    /**
     * data depends on the event type. It is the saved-state Bundle for create and save, and an
     * ActivityResult for activity results; other events ignore it.
     */
    @Override
    public void onEvent(int type, Object data) {

        switch (type) {
            case ACTIVITY_CREATE:
                fbUiHelper.onCreate((Bundle) data);
                break;
            case ACTIVITY_DESTROY:
                fbUiHelper.onDestroy();
                break;
            case ACTIVITY_PAUSE:
                // App-event session tracking is stopped before the helper pauses and is restarted
                // on resume, matching the activity's visible period.
                AppEventsLogger.deactivateApp(activity);
                fbUiHelper.onPause();
                break;
            case ACTIVITY_RESUME:
                AppEventsLogger.activateApp(activity);
                // Re-runs the status handler for a session already opened or closed, so Unity
                // receives the current login state each time the activity resumes. Only after that
                // is the helper resumed.
                Session session = Session.getActiveSession();
                if (session != null && (session.isOpened() || session.isClosed())) {
                    call(session, session.getState(), null);
                }
                fbUiHelper.onResume();
                break;
            case ACTIVITY_SAVE:
                Bundle outState = (Bundle) data;
                fbUiHelper.onSaveInstanceState(outState);
                break;
            case ACTIVITY_ON_ACTIVITY_RESULT:
                ActivityResult activityResult = (ActivityResult) data;
                // Passing the result to the helper lets the SDK finish a login flow that returned
                // through the activity.
                fbUiHelper.onActivityResult(activityResult.requestCode, activityResult.resultCode, activityResult.data);
                break;
            default:
                break;
        }
    }

    private void onFbInitCompleted() {

        UnityHelper.unitySendMessageFB("OnInitCompleted", "");
    }

    /**
     * Setting the fields to null and saving removes the stored profile keys, so the next
     * getSavedUser loads empty strings. getUser then omits these keys, because JSONObject.put
     * drops a key whose value is null.
     */
    private void fbLoginFailed() {

        loggedIn = false;

        userId = null;
        first_name = null;
        middle_name = null;
        last_name = null;

        saveUser();

        UnityHelper.unitySendMessageFB("LoginFailed", "");
    }

    private void fbLoginCompleted() {

        loggedIn = true;

        UnityHelper.unitySendMessageFB("LoginCompleted", "");
    }

    /**
     * Does nothing when the helper has no logger. parameters must be non-null, because it is read
     * before the event is logged.
     */
    public void logEvent(String eventName, double valueToSum, Bundle parameters) {

        AppEventsLogger logger = fbUiHelper.getAppEventsLogger();
        if (logger != null) {

            new StringBuilder("appEventsLogger.logEvent(): ").append(eventName).append(", ")
                    .append(parameters.getString("fb_content_id")).append(", ").append(valueToSum)
                    .append(", ").append(parameters.getString("fb_currency"));

            logger.logEvent(eventName, valueToSum, parameters);
        }
    }

    /**
     * Returns a JSON string with the current in-memory profile. A JSONException from put is only
     * printed, so the returned JSON may be missing keys.
     */
    @UnityCallback
    public String getUser() {

        JSONObject result = new JSONObject();

        try {
            result.put("first_name", first_name);
            result.put("last_name", last_name);
            result.put("middle_name", middle_name);
            result.put("id", userId);
            result.put("img_url", "http://graph.facebook.com/" + userId
                    + "/picture?type=square&width=128&height=128");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    @UnityCallback
    public boolean isLoggedIn() {

        // Both conditions must hold. For example, after logOut loggedIn is false, so this returns
        // false even though the in-memory userId is still set.
        return loggedIn && userId != null && !userId.isEmpty();
    }

    /**
     * When the user is already logged in, LoginCompleted is resent at once. Otherwise an
     * unattached LoginButton is clicked from code to start the SDK login, and the result comes
     * back through call.
     */
    @UnityCallback
    public void logIn() {

        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {

                if (isLoggedIn()) {

                    fbLoginCompleted();

                } else {

                    LoginButton authButton = new LoginButton(activity);
                    authButton.setReadPermissions(Arrays.asList(new String[] {
                            "public_profile", "user_friends"
                    }));
                    authButton.performClick();
                }
            }
        });

    }

    @UnityCallback
    public void logOut() {

        // The flag is cleared at once, so isLoggedIn is false before the queued cleanup runs. The
        // in-memory name and id fields are not cleared here.
        loggedIn = false;

        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {

                clearUser();
                clearSession();
            }
        });
    }

    /**
     * If an active session exists and is still open, it is closed and its token cleared. If there
     * is no active session, one is created for the activity, made active and closed, so that any
     * cached token is also cleared.
     */
    private void clearSession() {
        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                try {
                    session.closeAndClearTokenInformation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                session = new Session(activity);
                Session.setActiveSession(session);
                session.closeAndClearTokenInformation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * No SDK setup happens here. init only queues OnInitCompleted on the UI thread.
     */
    @UnityCallback
    public void init() {

        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                onFbInitCompleted();
            }
        });
    }

    /**
     * Requests up to 1000 friends of the active session with an installed flag. The reply is
     * parsed on a new background thread, and either FriendsUsingAppListCompleted with a JSON array
     * or FriendsUsingAppListFailed is sent.
     */
    @UnityCallback
    public void getAppUsingFriends() {

        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {

                Bundle params = new Bundle();
                params.putInt("limit", 1000);
                params.putString("fields", "first_name,last_name,middle_name,id,installed");

                Request request = new Request(Session.getActiveSession(), "me/friends", params,
                        HttpMethod.GET, new Request.Callback() {
                            @Override
                            public void onCompleted(final Response response) {
                                // The JSON parsing and the message to Unity run off the thread the
                                // callback was delivered on.
                                new Thread() {
                                    public void run() {

                                        boolean error = false;

                                        GraphObject graphObject = response.getGraphObject();
                                        if (graphObject != null) {
                                            // Three cases set error: a response with no graph
                                            // object, a graph object without a data property, or
                                            // any exception while reading data, including data
                                            // that is not a JSONArray.
                                            if (graphObject.getProperty("data") == null) {
                                                error = true;

                                            } else {

                                                try {
                                                    JSONArray jsonArray = (JSONArray) graphObject
                                                            .getProperty("data");

                                                    JSONArray result = new JSONArray();

                                                    // A bad friend entry is printed and skipped, so one
                                                    // malformed item does not fail the whole list.
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        try {
                                                            JSONObject friend = (JSONObject) jsonArray
                                                                    .get(i);
                                                            friend.put(
                                                                    "img_url",
                                                                    "http://graph.facebook.com/"
                                                                            + friend.getString("id")
                                                                            + "/picture?type=square&width=128&height=128");

                                                            // Only friends whose installed flag is present and
                                                            // true are kept. An empty array is still reported as
                                                            // a completed result.
                                                            if (friend.has("installed")
                                                                    && friend.getBoolean("installed")) {
                                                                result.put(friend);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    UnityHelper.unitySendMessageFB(
                                                            "FriendsUsingAppListCompleted",
                                                            result.toString());

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    error = true;
                                                }
                                            }
                                        } else {
                                            error = true;
                                        }

                                        if (error) {
                                            UnityHelper.unitySendMessageFB(
                                                    "FriendsUsingAppListFailed", "");
                                        }
                                    };
                                }.start();
                            }
                        });

                Request.executeBatchAsync(request);
            }
        });
    }

    /**
     * Shows the Facebook requests dialog full screen with the given message. exclude_ids is passed
     * only when it is non-empty.
     */
    @UnityCallback
    public void inviteFriends(final String message, final String exclude_ids) {

        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {

                Bundle params = new Bundle();
                params.putString("message", message);
                if (exclude_ids != null && !exclude_ids.equals("")) {
                    params.putString("exclude_ids", exclude_ids);
                }

                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity,
                        Session.getActiveSession(), params)).setOnCompleteListener(
                        new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                // Any error, including a cancellation, ends the flow quietly. No
                                // message is sent to Unity.
                                if (error != null) {
                                    if (error instanceof FacebookOperationCanceledException) {

                                    }

                                } else {
                                    final String requestId = values.getString("request");
                                    if (requestId != null) {
                                        String recipients = "";
                                        // Recipient ids come back as separate to[...] keys. They
                                        // are joined with commas in the order keySet iterates
                                        // them.
                                        for (final String key : values.keySet()) {
                                            if (key.startsWith("to[")) {
                                                recipients += values.getString(key) + ",";
                                            }
                                        }

                                        // Removes the trailing comma: "111,222," becomes
                                        // "111,222". With no recipients the empty string is sent
                                        // unchanged.
                                        if (!recipients.equals("")) {
                                            recipients = recipients.substring(0,
                                                    recipients.length() - 1);
                                        }

                                        UnityHelper.unitySendMessageFB("InviteFriendsCompleted",
                                                recipients);

                                    }
                                }
                            }

                        }).build();
                // The window flag is set after build and before show, so the dialog opens full
                // screen.
                requestsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                requestsDialog.show();
            }
        });
    }

    /**
     * Opens the like popup on the UI thread. The popup reports its own close and button presses to
     * Unity.
     */
    @UnityCallback
    public void showLikeDialog() {

        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {

                FacebookLikePopupDialog dialog = new FacebookLikePopupDialog(activity);
                dialog.show();
            }
        });

    }
}

/*
 * Connects the VK SDK to Unity, offering the same callbacks as the Facebook class and answering
 * through UnityHelper.unitySendMessageVK. Lifecycle events from the EventBus drive VKUIHelper, and
 * the create event initializes VKSdk with this object as its listener. Login goes through
 * VKSdk.authorize, and its outcome arrives through the listener overrides at the end: a new token
 * is stored under TOKEN_KEY, the user profile is fetched and cached in private preferences, and
 * LoginCompleted is sent. init restores the cached profile when a stored token passes its check.
 * The friends and group-join requests report their own completed or failed messages.
 */
package com.ixtenix.unity.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.UnityCallback;
import com.ixtenix.unity.UnityHelper;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.methods.VKApiFriends;
import com.vk.sdk.api.methods.VKApiUsers;
import com.vk.sdk.api.methods.VKApiUsers$1;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKUsersArray;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance registers four lifecycle listeners.
 */
public class Vkontakte extends VKSdkListener implements EventListener, SocialInterface {
    /**
     * Permissions requested on every authorize call, both at login and after a token expires.
     */
    private static final String[] SCOPE = new String[] { "friends", "groups" };

    private static final String TOKEN_KEY = "VK_ACCESS_TOKEN";

    private static final String SHARED_PREFERENCES = "VK_SHARED_PREFS_01";

    private static final String USER_ID = "user_id";

    private static final String USER_PHOTO = "user_photo";

    private static final String USER_FIRST_NAME = "user_first_name";

    private static final String USER_LAST_NAME = "user_last_name";

    // Activity lifecycle event ids dispatched through the EventBus
    private static final int ACTIVITY_ON_ACTIVITY_RESULT = -9;

    private static final int ACTIVITY_DESTROY = -6;

    private static final int ACTIVITY_CREATE = -5;

    private static final int ACTIVITY_RESUME = -1;

    private Activity activity;

    private volatile String userId = "";

    private volatile String first_name = "";

    private volatile String last_name = "";

    private volatile String photo = "";

    /**
     * Unlike the profile fields, this flag is not volatile.
     */
    private boolean loggedIn;

    private String app_id;

    private String group_id;

    /**
     * app_id is used when the SDK is initialized on the create event. group_id is the group that
     * subscribe joins.
     */
    public Vkontakte(Activity activity, String app_id, String group_id) {
        this.activity = activity;
        this.app_id = app_id;
        this.group_id = group_id;

        EventBus.getInstance().addListener(ACTIVITY_DESTROY, this);
        EventBus.getInstance().addListener(ACTIVITY_RESUME, this);
        EventBus.getInstance().addListener(ACTIVITY_CREATE, this);
        EventBus.getInstance().addListener(ACTIVITY_ON_ACTIVITY_RESULT, this);
    }

    @Override
    public void onEvent(int type, Object data) {

        switch (type) {
            case ACTIVITY_CREATE:
                VKUIHelper.onCreate(activity);
                // Creating the object after the create event has been dispatched skips this step,
                // leaving the SDK without this listener.
                VKSdk.initialize(this, app_id, VKAccessToken.a(activity, TOKEN_KEY));
                break;
            case ACTIVITY_DESTROY:
                VKUIHelper.onDestroy(activity);
                break;
            case ACTIVITY_RESUME:
                VKUIHelper.onResume(activity);
                break;
            case ACTIVITY_ON_ACTIVITY_RESULT:
                ActivityResult activityResult = (ActivityResult) data;
                VKUIHelper.onActivityResult(activityResult.requestCode, activityResult.resultCode, activityResult.data);
                break;
            default:
                break;
        }
    }

    /**
     * Restores the login state without using the network, then always sends OnInitCompleted,
     * whether or not a token was found.
     */
    @UnityCallback
    public void init() {

        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                VKAccessToken token = VKAccessToken.a(activity, TOKEN_KEY);
                // When the token lookup returns null, or its a() check is true, loggedIn stays
                // false and no cached profile is loaded.
                if (token != null && !token.a()) {
                    loggedIn = true;

                    getSavedUser();
                }

                onVkInitCompleted();
            }
        });
    }

    private void onVkInitCompleted() {
        UnityHelper.unitySendMessageVK("OnInitCompleted", "");
    }

    private void vkLoginCompleted() {
        loggedIn = true;

        UnityHelper.unitySendMessageVK("LoginCompleted", "");
    }

    /**
     * Clears the in-memory profile only. The stored preferences keep the last saved user.
     */
    private void vkLoginFailed() {
        loggedIn = false;

        userId = null;
        first_name = null;
        last_name = null;
        photo = null;

        UnityHelper.unitySendMessageVK("LoginFailed", "");
    }

    private void getSavedUser() {
        Assert.assertTrue(Util.isOnUiThread());

        SharedPreferences preferences = activity.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);

        userId = preferences.getString(USER_ID, "");
        first_name = preferences.getString(USER_FIRST_NAME, "");
        last_name = preferences.getString(USER_LAST_NAME, "");
        photo = preferences.getString(USER_PHOTO, "");
    }

    private void saveUser() {
        Assert.assertTrue(Util.isOnUiThread());

        SharedPreferences preferences = activity.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);

        preferences.edit().putString(USER_ID, userId).putString(USER_FIRST_NAME, first_name)
                .putString(USER_LAST_NAME, last_name).putString(USER_PHOTO, photo).commit();
    }

    /**
     * Requires both the flag and a non-empty id. After vkLoginFailed or logOut the id is null, so
     * this returns false.
     */
    @UnityCallback
    public boolean isLoggedIn() {

        return loggedIn && userId != null && !userId.isEmpty();
    }

    /**
     * When the user is already logged in, LoginCompleted is resent at once. Otherwise
     * authorization starts, and the listener overrides below report the outcome.
     */
    @UnityCallback
    public void logIn() {

        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {

                if (isLoggedIn()) {

                    vkLoginCompleted();

                } else {
                    VKSdk.authorize(SCOPE);
                }
            }
        });
    }

    /**
     * The in-memory state is cleared right away. The SDK logout and the token removal are queued
     * on the UI thread, while the cached profile stays in preferences.
     */
    @UnityCallback
    public void logOut() {

        loggedIn = false;

        userId = null;
        first_name = null;
        last_name = null;
        photo = null;

        UnityHelper.runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {

                VKSdk.logout();

                VKAccessToken.removeTokenAtKey(activity, TOKEN_KEY);
            }
        });
    }

    /**
     * Returns the in-memory profile as JSON. middle_name is always "" and img_url is the stored
     * photo URL.
     */
    @UnityCallback
    public String getUser() {

        JSONObject result = new JSONObject();

        try {
            result.put("first_name", first_name);
            result.put("last_name", last_name);
            result.put("middle_name", "");
            result.put("id", userId);
            result.put("img_url", photo);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Unlike the other callbacks, this one runs on the calling thread. It sends
     * FriendsUsingAppListCompleted with a JSON array of the user's friends, or a failure message.
     */
    @UnityCallback
    public void getAppUsingFriends() {

        VKApiFriends friends = VKApi.b();
        VKParameters parameters = VKParameters.a("fields", "id,first_name,last_name,photo_200");
        // Typed users array response only when fields are requested
        VKRequest request = parameters.get("fields") != null
                ? friends.a("get", parameters, VKRequest.HttpMethod.GET, VKUsersArray.class)
                : friends.a("get", parameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                try {

                    // Any missing key or wrong type anywhere in an item throws, so the whole list
                    // fails, not just that entry.
                    JSONArray items = response.b.getJSONObject("response").getJSONArray("items");
                    JSONArray result = new JSONArray();

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject friend = items.getJSONObject(i);

                        String firstName = friend.getString("first_name");
                        String lastName = friend.getString("last_name");
                        String photo = friend.getString("photo_200");

                        // The numeric id is turned into a string, matching the string ids that
                        // getUser returns. There is no installed filter, so every returned friend
                        // is listed.
                        String id = "" + friend.getInt("id");

                        JSONObject entry = new JSONObject();
                        entry.put("first_name", firstName);
                        entry.put("last_name", lastName);
                        entry.put("middle_name", "");
                        entry.put("id", id);
                        entry.put("img_url", photo);

                        result.put(entry);
                    }

                    UnityHelper.unitySendMessageVK("FriendsUsingAppListCompleted",
                            result.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                    UnityHelper.unitySendMessageVK("FriendsUsingAppListFailed", "");
                }
            }

            @Override
            public void onError(VKError error) {

                new StringBuilder("getAppUsingFriends(): onError(): ").append(error.toString());

                // For error code 5, the user is logged out and LoginFailed is sent instead of
                // FriendsUsingAppListFailed.
                if (error.e == 5) {

                    //TODO: Do we need to logout?
                    logOut();
                    vkLoginFailed();

                } else {
                    UnityHelper.unitySendMessageVK("FriendsUsingAppListFailed", "");
                }
            }
        });
    }

    /**
     * Accepts both parameters but does nothing, so Unity receives no message.
     */
    @UnityCallback
    public void inviteFriends(String msg, String filter) {
    }

    @UnityCallback
    public void showLikeDialog() {
    }

    /**
     * Joins the group given to the constructor and reports SubscribeCompleted or SubscribeFailed.
     */
    @UnityCallback
    public void subscribe() {

        VKRequest joinGroup = VKApi.e().a("join", VKParameters.a("group_id", group_id));
        joinGroup.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                UnityHelper.unitySendMessageVK("SubscribeCompleted", "");
            }

            @Override
            public void onError(VKError error) {

                new StringBuilder("subscribe(): onError(): ").append(error.toString());
                UnityHelper.unitySendMessageVK("SubscribeFailed", "");
            }
        });

    }

    // ===============================
    // VK SDK listener
    // ===============================

    @Override
    public void onCaptchaError(VKError captchaError) {
        // Shows the SDK's captcha dialog for the error and sends nothing to Unity.
        new StringBuilder("onCaptchError(): ").append(captchaError.toString());
        new VKCaptchaDialog(captchaError).show();
    }

    /**
     * An expired token starts authorization again with the same scope instead of reporting a
     * failure.
     */
    @Override
    public void onTokenExpired(VKAccessToken expiredToken) {
        VKSdk.authorize(SCOPE);
    }

    /**
     * A denied authorization clears the in-memory profile and sends LoginFailed.
     */
    @Override
    public void onAccessDenied(VKError authorizationError) {

        new StringBuilder("onAccessDenied(): ").append(authorizationError.toString());

        vkLoginFailed();
    }

    @Override
    public void onReceiveNewToken(VKAccessToken newToken) {
        // The token is saved under TOKEN_KEY before the profile request, so init can find it on a
        // later launch.
        newToken.saveTokenToSharedPreferences(activity, TOKEN_KEY);

        VKApiUsers users = VKApi.a();
        VKRequest request = users.a("get",
                VKParameters.a("fields", "id,first_name,last_name,photo_200"),
                VKRequest.HttpMethod.GET, new VKApiUsers$1(users));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Fills the cached profile from the returned user record and saves it to
                // preferences. Only after that is LoginCompleted sent, so getUser has data by the
                // time Unity receives the message.
                VKApiUserFull user = (VKApiUserFull) ((VKList) response.d).a(0);

                userId = "" + user.H;
                first_name = user.b;
                last_name = user.c;
                photo = user.h;

                saveUser();

                vkLoginCompleted();
            }

            @Override
            public void onError(VKError error) {
                new StringBuilder("onReceiveNewToken(): onError(): ").append(error.toString());
                vkLoginFailed();
            }

        });
    }

}

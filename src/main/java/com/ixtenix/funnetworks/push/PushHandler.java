/*
 * Registers the device for push messages through ADM when that class can be loaded, and otherwise
 * through GCM. It reports the outcome to a backend URL and turns incoming message extras into a
 * system notification plus an app broadcast. The static observer and progress dialog are shared
 * state: register and unregister may show the dialog, and onRegistered, onUnregistered and onError
 * each hide it and tell the observer. Expanded notification text builds up per message group in
 * the "expandedNotifications" preferences until clearExpandedNotifications wipes it.
 */
package com.ixtenix.funnetworks.push;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Window;
import android.widget.ProgressBar;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

public class PushHandler {

    public static final String TAG = PushHandler.class.getName();
    /**
     * Single static slot: registering a new observer replaces the previous one, and every callback
     * checks it for null before use.
     */
    private static PushRegistrationObserver observer;
    /**
     * Holds only the most recently created dialog, and hideProgressDialog dismisses just that one.
     */
    private static Dialog progressDialog;

    public static void registerObserver(PushRegistrationObserver observer) {
        PushHandler.observer = observer;
    }

    public static void unregisterObserver() {
        observer = null;
    }

    public static void register(Context context) {
        register(context, false);
    }

    public static void unregister(Context context) {
        unregister(context, false);
    }

    /**
     * If starting registration throws, the dialog is hidden here. Otherwise it stays visible until
     * onRegistered or onError calls hideProgressDialog.
     */
    public static void register(Context context, boolean showProgressDialog) {

        if (!isAdmAvailable()) {
            try {
                if (showProgressDialog) {
                    showProgressDialog(context);
                }
                // Android
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            } catch (Exception e) {
                // Hide progress dialog.
                e.printStackTrace();
                if (showProgressDialog) {
                    hideProgressDialog();
                }
            }
        } else {
            try {
                if (showProgressDialog) {
                    showProgressDialog(context);
                }
                // Amazon
                ADM adm = new ADM(context);
                adm.startRegister();
            } catch (Exception e) {
                // Hide progress dialog.
                e.printStackTrace();
                if (showProgressDialog) {
                    hideProgressDialog();
                }
            }
        }

    }

    /**
     * Mirrors register: the same service choice and dialog handling, with the dialog hidden later
     * by onUnregistered or onError.
     */
    public static void unregister(Context context, boolean showProgressDialog) {

        if (!isAdmAvailable()) {
            try {
                if (showProgressDialog) {
                    showProgressDialog(context);
                }
                // Android
                GCMRegistrar.unregister(context);
            } catch (Exception e) {
                // Hide progress dialog.
                e.printStackTrace();
                if (showProgressDialog) {
                    hideProgressDialog();
                }
            }
        } else {
            try {
                if (showProgressDialog) {
                    showProgressDialog(context);
                }
                // Amazon
                ADM adm = new ADM(context);
                adm.startUnregister();
            } catch (Exception e) {
                // Hide progress dialog.
                e.printStackTrace();
                if (showProgressDialog) {
                    hideProgressDialog();
                }
            }
        }

    }

    /**
     * The choice rests only on whether the ADM class can be loaded at runtime; Class.forName
     * throws when it is absent, which selects GCM.
     */
    private static boolean isAdmAvailable() {
        boolean adm = false;
        // Check for ADM (Amazon Device Messaging) or GCM (Google Cloud
        // Messaging).
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            adm = true;
        } catch (Exception e) {
            adm = false;
        }
        return adm;
    }

    /**
     * Builds a query string on the base URL stored under "pnp" in "prefs" and requests it. If that
     * key is missing the base is empty, so the URL starts with "?appname=". The observer hears of
     * success only when the body is a bare "OK", which makes JSON parsing throw with a message
     * starting "Value OK". A valid JSON reply or any other failure leaves the observer silent, and
     * the dialog is hidden in every case.
     */
    public static void onRegistered(final Context context, final String registrationId) {

        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String urlRegister = settings.getString("pnp", "");

        // When the devel file exists, the host part of the stored URL is swapped so the request
        // goes to the alternate backend.
        if (FunNetworks.getDevelFile().exists()) {
            urlRegister = urlRegister.replace("apps.example", "backend.example");
        }

        urlRegister += "?appname=" + context.getPackageName();
        // A null registration id is sent as an empty pt value rather than the text "null".
        urlRegister += "&pt=" + (registrationId != null ? URLEncoder.encode(registrationId) : "");
        urlRegister += "&model=" + URLEncoder.encode(Build.MODEL);
        urlRegister += "&os=" + URLEncoder.encode(Build.VERSION.RELEASE);
        // The language code is appended without encoding.
        urlRegister += "&lc=" + Locale.getDefault().getLanguage();
        urlRegister += "&v=" + URLEncoder.encode(Util.getAppVersion(context));

        // The parameter name changes with isUseUid, but the value always comes from
        // getUniqueUserID.
        String userIdentifier = FunNetworks.isUseUid() ? "&uid=" : "&did=";

        // The identifier value is appended without URL encoding.
        urlRegister += userIdentifier + Util.getUniqueUserID(context);

        urlRegister += "&tz=" + URLEncoder.encode(TimeZone.getDefault().getDisplayName());
        // The raw offset is in milliseconds and excludes daylight saving, so for example UTC+1
        // gives 3600000 / 1000 = 3600 seconds.
        urlRegister += "&tzo=" + (TimeZone.getDefault().getRawOffset() / 1000);

        // pid is sent only when one has been stored under "bsb_pid".
        String pid = settings.getString("bsb_pid", null);
        if (pid != null) {
            urlRegister += "&pid=" + URLEncoder.encode(pid);
        }

        try {
            // resolveUrlForContext is applied to the finished URL, after every parameter has been
            // appended.
            RESTClient.requestJson(FunNetworks.resolveUrlForContext(urlRegister, context), null, false,
                    FunNetworks.getUserAgent());
        } catch (Exception e) {
            // A plain "OK" response fails JSON parsing and signals success
            if (e instanceof JSONException) {
                String msg = e.getMessage();
                if (msg != null && msg.startsWith("Value OK")) {
                    if (observer != null) {
                        observer.onRegistered(registrationId);
                    }
                }
            }
        }

        hideProgressDialog();

    }

    /**
     * The delete path carries the package name and the unique user id. uid and pid are optional
     * query parameters, so the separator before pid depends on whether "?uid=" was already added.
     * Success is detected through the same "Value OK" JSONException as in onRegistered.
     */
    public static void onUnregistered(Context context, String registrationId) {

        try {
            // String.format runs on the result of resolveUrlForContext, and fills the two %s slots
            // with the package name and the device identifier.
            String urlDelete = String.format(
                    FunNetworks.resolveUrlForContext(FunNetworks.getDevelFile().exists()
                            ? "http://apps.example/rest/talkingFriends/v1/push-notification/delete/%s/%s/".replace("apps.example", "backend.example")
                            : "http://apps.example/rest/talkingFriends/v1/push-notification/delete/%s/%s/",
                            context),
                    context.getPackageName(), Util.getUniqueUserID(context));

            if (FunNetworks.isUseUid()) {
                urlDelete += "?uid=" + Util.getUniqueUserID(context);
            }

            SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String pid = settings.getString("bsb_pid", null);
            if (pid != null) {
                // Example: with isUseUid true the URL ends "?uid=X&pid=Y"; with it false it ends
                // "?pid=Y".
                urlDelete += (FunNetworks.isUseUid() ? "&" : "?") + "pid=" + URLEncoder.encode(pid);
            }

            // urlDelete is not passed through resolveUrlForContext again, because the template was
            // already resolved above.
            RESTClient.requestJson(urlDelete, null, false, FunNetworks.getUserAgent());
        } catch (Exception e) {
            // A plain "OK" response fails JSON parsing and signals success
            if (e instanceof JSONException) {
                String msg = e.getMessage();
                if (msg != null && msg.startsWith("Value OK")) {
                    if (observer != null) {
                        observer.onUnregistered();
                    }
                }
            }
        }

        hideProgressDialog();

    }

    /**
     * Forwards the error id to the observer, if any, and always hides the dialog.
     */
    public static void onError(Context context, String errorId) {
        if (observer != null) {
            observer.onError(errorId);
        }
        hideProgressDialog();
    }

    /**
     * Shows nothing and sends no broadcast unless the extras carry both "short" (the ticker) and
     * "long" (the body). A missing or empty title falls back to the app name.
     */
    public static void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {

            String ticker = extras.getString("short");
            if (ticker != null) {

                String title = extras.getString("title");
                if (title == null || title.equals("")) {
                    title = context.getString(R.string.app_name);
                }

                String url = extras.getString("url");
                String msg = extras.getString("long");

                if (msg != null) {
                    // A missing or non-numeric "group" leaves id at 0. With 0 there is no text
                    // accumulation in buildExpandedText, and the notification id is 1232.
                    int id = 0;
                    if (extras.containsKey("group")) {
                        try {
                            id = Integer.parseInt(extras.getString("group"));
                        } catch (Exception e) {
                            // NOP
                        }
                    }

                    long when = System.currentTimeMillis();

                    Intent notificationIntent;

                    // Without a url the notification relaunches the app with selected extras
                    // forwarded. If the package has no launch intent, the method returns before
                    // any notification or broadcast.
                    if (url == null) {
                        notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        if (notificationIntent == null) {
                            return;
                        }
                        // The value is the arrival timestamp, and actionTs below reuses the same
                        // value.
                        notificationIntent.putExtra("launchedViaNotification", when);
                        if (extras.containsKey("pnd")) {
                            notificationIntent.putExtra("pnd", extras.getString("pnd"));
                        }
                        if (extras.containsKey("action")) {
                            notificationIntent.putExtra("action", extras.getString("action"));
                            notificationIntent.putExtra("actionTs", when);
                        }
                        if (extras.containsKey("socialId")) {
                            notificationIntent.putExtra("socialId", extras.getString("socialId"));
                        }
                        if (extras.containsKey("pushType")) {
                            notificationIntent.putExtra("pushType", extras.getString("pushType"));
                        }
                        // social, messages and reminder are forwarded as "true" whatever value
                        // they arrived with.
                        if (extras.containsKey("social")) {
                            notificationIntent.putExtra("social", "true");
                        }
                        if (extras.containsKey("messages")) {
                            notificationIntent.putExtra("messages", "true");
                        }
                        if (extras.containsKey("reminder")) {
                            notificationIntent.putExtra("reminder", "true");
                        }
                        if (extras.containsKey("altId")) {
                            notificationIntent.putExtra("altId", extras.getString("altId"));
                        }
                    } else {
                        // With a url, tapping opens it through ACTION_VIEW, and none of the extras
                        // above are forwarded.
                        notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }

                    int icon = R.drawable.icon;
                    int largeIcon = R.drawable.icon;
                    int smallIcon = R.drawable.icon;

                    // Example with icon "star": a drawable "star" sets all three icons, then
                    // "star_n", if present, replaces only the status-bar icon. Names that resolve
                    // to 0 keep the default icon.
                    if (extras.containsKey("icon")) {
                        String iconName = extras.getString("icon");
                        if (iconName != null) {
                            int iconId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                            if (iconId != 0) {
                                icon = iconId;
                                largeIcon = iconId;
                                smallIcon = iconId;
                            }
                            iconId = context.getResources().getIdentifier(iconName + "_n", "drawable", context.getPackageName());
                            if (iconId != 0) {
                                icon = iconId;
                            }
                        }
                    }

                    // On Lollipop and later the "_n" variant is discarded and the base icon is
                    // used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = smallIcon;
                    }

                    // The request code is the low 28 bits of the clock, so successive
                    // notifications get distinct pending intents. FLAG_ONE_SHOT lets each be used
                    // only once.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() & 0xFFFFFFF), notificationIntent, PendingIntent.FLAG_ONE_SHOT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setSmallIcon(icon);
                    builder.setTicker(ticker);
                    builder.setWhen(when);
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    builder.setAutoCancel(true);

                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                    // The accent color is applied only when the resource is not pure black.
                    if (context.getResources().getColor(R.color.lollipop_notification_color) != Color.parseColor("#000000")) {
                        builder.setColor(context.getResources().getColor(R.color.lollipop_notification_color));
                    }

                    // No "sound" key means lights only. A null or "true" value means the default
                    // sound. Any other value names a raw resource with ".wav" removed, for example
                    // "ding.wav" becomes .../raw/ding.
                    if (extras.containsKey("sound")) {
                        if (extras.getString("sound") == null || extras.getString("sound").equals("true")) {
                            // setDefaults replaces the earlier defaults, so lights must be
                            // included again here.
                            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                        } else {
                            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + extras.getString("sound").replace(".wav", "")));
                        }
                    }

                    builder.setContentIntent(contentIntent);
                    builder.setContentTitle(title);
                    builder.setContentText(msg);

                    // A large icon is set only before Lollipop.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
                    }

                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(buildExpandedText(context, msg, id));
                    builder.setStyle(style);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = builder.build();
                    // FLAG_SHOW_LIGHTS is set on the built Notification after build().
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;

                    // Messages in the same group share id 1232 + group, so a newer one replaces
                    // the older. "like" messages use the clock as id, so each stays separate.
                    if (!extras.containsKey("like")) {
                        notificationManager.notify(1232 + id, notification);
                    } else {
                        notificationManager.notify((int) System.currentTimeMillis(), notification);
                    }

                    // The rewarded broadcast goes out only for "reward" messages without brush,
                    // like or swamp. Every other message sets its flag and goes to the generic
                    // ".PUSH" action. Both broadcasts carry all extras of the incoming intent.
                    if (extras.containsKey("reward") && !extras.containsKey("brush") && !extras.containsKey("like") && !extras.containsKey("swamp")) {
                        saveFlag(context, "gotNotification", null);
                        Intent broadcast = new Intent(context.getPackageName() + ".REWARDEDPUSH");
                        broadcast.putExtras(intent);
                        context.sendBroadcast(broadcast);
                    } else {
                        if (extras.containsKey("brush")) {
                            saveFlag(context, "gotBrushNotification", null);
                        } else if (extras.containsKey("like")) {
                            saveFlag(context, "gotLikeNotification", null);
                        } else if (extras.containsKey("swamp")) {
                            saveFlag(context, "swamp", extras.getString("swamp"));
                        }

                        Intent broadcast = new Intent(context.getPackageName() + ".PUSH");
                        broadcast.putExtras(intent);
                        context.sendBroadcast(broadcast);
                    }

                }
            }
        }

    }

    /**
     * Always marks the flag true; brush messages also record a timestamp. For "swamp", both writes
     * use the same key in one editor, so the string value replaces the boolean.
     */
    private static void saveFlag(Context context, String flag, String value) {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(flag, true);
        if (flag.equals("gotBrushNotification")) {
            editor.putLong("gotBrushNotificationTS", System.currentTimeMillis());
        } else if (flag.equals("swamp")) {
            editor.putString(flag, value);
        }
        editor.commit();
    }

    /**
     * With id 0 the message is returned unchanged. Otherwise the new message is put before the
     * stored text for that group, and the whole text is saved back untrimmed. Only the returned
     * copy is cut to its first 10 lines, which are the newest. Example: stored "b\na" plus new "c"
     * gives "c\nb\na".
     */
    private static String buildExpandedText(Context context, CharSequence origMsg, int id) {

        String msg = "" + origMsg;

        if (id != 0) {
            SharedPreferences prefs = context.getSharedPreferences("expandedNotifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String key = "" + id;
            boolean exists = prefs.contains(key);
            if (exists) {
                msg = origMsg + "\n" + prefs.getString(key, "");
            }
            editor.putString(key, msg);
            editor.commit();
            // Show at most the 10 newest lines
            String[] lines = msg.split("\n");
            if (lines.length > 10) {
                msg = "";
                for (int i = 0; i < 10; i++) {
                    msg += lines[i] + "\n";
                }
                // Drops the trailing newline left by the loop.
                msg = msg.substring(0, msg.length() - 1);
            }
        }
        return msg;
    }

    /**
     * Removes the stored text of every group, so later messages start fresh histories.
     */
    public static void clearExpandedNotifications(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("expandedNotifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * A borderless, transparent dialog holding only a large spinner. If show throws, the error is
     * ignored and the dialog is still kept in progressDialog.
     */
    private static void showProgressDialog(Context context) {

        progressDialog = new Dialog(context);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);

        // requestWindowFeature must come before setContentView, because Android rejects feature
        // requests once content has been added.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(progressBar);

        try {
            progressDialog.show();
        } catch (Exception e) {
            // NOP
        }

    }

    /**
     * Dismiss errors are ignored. The reference is not cleared, so later calls dismiss the same
     * dialog again.
     */
    private static void hideProgressDialog() {

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // NOP
            }
        }

    }

}

/*
 * Keeps push notifications off the screen while the app is in the foreground and forwards their
 * payload to the running UnityHelper. The constructor subscribes to EventBus ids -1, -2 and -6. Id
 * -1 registers this object as a broadcast receiver for the package's .PUSH action, plus
 * .REWARDEDPUSH when blockRewarded is set; -2 unregisters it; and -6 drops the helper reference.
 * When a broadcast arrives and the helper is not paused, it clears the app's notifications and
 * passes the intent extras to onPushNotification as a JSON object.
 */
package com.ixtenix.unity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ixtenix.funnetworks.push.PushHandler;
import com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class InAppPushNotificationBlocker extends BroadcastReceiver implements EventListener {
    private UnityHelper main;
    /**
     * When true, the rewarded push action is intercepted as well. The one-argument constructor
     * leaves it false.
     */
    private boolean blockRewarded;

    public InAppPushNotificationBlocker(UnityHelper main) {
        this(main, false);
    }

    public InAppPushNotificationBlocker(UnityHelper main, boolean blockRewarded) {
        this.main = main;
        this.blockRewarded = blockRewarded;

        // -1: start blocking, -2: stop blocking, -6: main activity destroyed
        EventBus.getInstance().addListener(-1, this);
        EventBus.getInstance().addListener(-2, this);
        EventBus.getInstance().addListener(-6, this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While the helper reports paused, the broadcast is ignored here and nothing is cleared or
        // forwarded.
        if (!main.isPaused()) {
            NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has posted, not only the one for this
            // push.
            nm.cancelAll();
            PushHandler.clearExpandedNotifications(context);

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                JsonObject data = new JsonObject();
                // Each non-null extra is copied as its toString text, so numbers and booleans
                // reach the helper as strings, and null extras are skipped.
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value != null) {
                        data.addProperty(key, value.toString());
                    }
                }

                // This runs after the copy, so it overwrites any extra named id. A reminder push
                // gets its altId extra, which getString returns as null if it is missing or not a
                // String; any other push gets remote.
                data.addProperty("id", bundle.containsKey("reminder") ? bundle.getString("altId") : "remote");

                main.onPushNotification(data);
            }
        }
    }

    @Override
    public void onEvent(int eventId, Object data) {
        // Only -1, -2 and -6 are registered in the constructor; any other id throws. A -2 with no
        // earlier -1 asks Android to unregister a receiver that is not registered, which it
        // rejects with an IllegalArgumentException.
        switch (eventId) {
            case -1:
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(main.getPackageName() + ".PUSH");
                if (blockRewarded) {
                    intentFilter.addAction(main.getPackageName() + ".REWARDEDPUSH");
                }
                main.registerReceiver(this, intentFilter);
                break;
            case -2:
                main.unregisterReceiver(this);
                break;
            case -6:
                main = null;
                break;
            default:
                throw new IllegalStateException("Unhandeled event in InAppPushNotificationBlocker: " + eventId);
        }
    }
}

/*
 * Shows a tap-to-update banner over the activity when an update URL is available, at most once per
 * 12-hour window and only with a network connection. A single static instance listens on the event
 * bus: event -2 hides the banner, and event -6 drops every reference so the next Instance call
 * builds a new one. Showing inflates the banner from its stub once, fades it in and schedules a
 * hide after 10 seconds. Hiding stores the current time, so the 12 hours count from when the
 * banner went away.
 */
package com.ixtenix.unity.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.R;

public class AppUpdatePopup implements EventListener {

    private static AppUpdatePopup appUpdatePopup;

    private static final int UPDATE_APP_SHOW_AGAIN = 12 * 60 * 60 * 1000; // 12 hours
    private static final int HIDE_UPDATE_APP_VIEW_TIMEOUT = 10 * 1000; // 10 s

    private Activity activity;

    private View updateAppView;
    private Runnable updateAppViewRunnable;

    private AppUpdatePopup(Activity activity) {
        this.activity = activity;
        EventBus.getInstance().addListener(-6, this);
        EventBus.getInstance().addListener(-2, this);
    }

    /**
     * After the first call the activity argument is ignored and the existing instance, still bound
     * to its first activity, is returned.
     */
    public static AppUpdatePopup Instance(Activity activity) {
        if (appUpdatePopup == null) {
            appUpdatePopup = new AppUpdatePopup(activity);
        }
        return appUpdatePopup;
    }

    public void checkAndShowUpdateAppPopUp() {
        if (GridManager.getUpdateUrl(activity, false) != null) {
            long lastShown = activity.getSharedPreferences("AppUpdatePopup", Context.MODE_PRIVATE).getLong("lastShown", 0L);
            // With no stored time, lastShown is 0, so the difference is the whole current epoch
            // time and far exceeds 43,200,000 ms; a first run passes this check.
            if (System.currentTimeMillis() - lastShown >= UPDATE_APP_SHOW_AGAIN) {
                if (Util.isNetworkAvailable(activity)) {
                    showUpdateApp();
                }
            }
        }
    }

    private void showUpdateApp() {
        // A ViewStub leaves the hierarchy once inflated, so the inflated view is cached and the
        // stub is looked up only on the first show.
        if (updateAppView == null) {
            ViewStub updateAppViewStub = (ViewStub) activity.findViewById(R.id.updateAppViewStub);
            updateAppView = updateAppViewStub.inflate();
            updateAppView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        String updateUrl = GridManager.getUpdateUrl(activity, true);
                        if (updateUrl != null) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                            activity.finish();
                        }
                    }
                }
            });
        }
        updateAppView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
        updateAppView.setVisibility(View.VISIBLE);
        updateAppViewRunnable = new Runnable() {
            public void run() {
                hideUpdateApp();
            }
        };
        updateAppView.postDelayed(updateAppViewRunnable, HIDE_UPDATE_APP_VIEW_TIMEOUT);
    }

    private void hideUpdateApp() {
        // Only a visible banner is hidden, so a second hide from the timeout or from event -2 does
        // not rewrite the stored time.
        if (updateAppView != null && updateAppView.getVisibility() == View.VISIBLE) {
            if (updateAppView.isShown()) {
                updateAppView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out));
            }
            if (activity != null) {
                activity.getSharedPreferences("AppUpdatePopup", Context.MODE_PRIVATE).edit().putLong("lastShown", System.currentTimeMillis()).commit();
            }
            updateAppView.setVisibility(View.GONE);

            if (updateAppViewRunnable != null) {
                updateAppView.removeCallbacks(updateAppViewRunnable);
                updateAppViewRunnable = null;
            }
        }
    }

    @Override
    public void onEvent(int id, Object param) {
        switch (id) {
        case -2:
            hideUpdateApp();
            break;

        case -6:
            updateAppView = null;
            updateAppViewRunnable = null;
            activity = null;
            appUpdatePopup = null;
            break;
        }
    }
}

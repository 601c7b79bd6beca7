/*
 * Hosts a video-sharing gallery view in a placeholder layout for as long as the gallery stays
 * open. The gallery is shown on create and, if the intent carries a non-empty "vid" extra, starts
 * playing it. Closing the gallery finishes the activity. A pause hides the gallery and flags the
 * activity, so the next resume finishes it instead of showing the gallery again.
 */
package com.ixtenix.unity.videogallery;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.SoftVideoSharingGalleryView;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.unity.R;

public class VideoGalleryActivity extends Activity {

    private SoftVideoSharingGalleryView softVideoSharingGalleryView;
    private boolean closeGallery = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.soft_view_placeholder);
        closeGallery = false;

        EventBus eventBus = EventBus.getInstance();
        softVideoSharingGalleryView = new SoftVideoSharingGalleryView(this,
                (ViewGroup) findViewById(R.id.softViewPlaceholder), eventBus) {
            @Override
            protected void hideImpl() {
                softVideoSharingGalleryView.hide();
                VideoGalleryActivity.this.finish();
            }
        };

        softVideoSharingGalleryView.show();
        String vid = null;
        if (getIntent().getExtras() != null) {
            vid = getIntent().getExtras().getString("vid");
        }
        if (vid != null && !vid.isEmpty()) {
            // A value containing '?' is split at its first one: "abc?t=5" plays "abc" with "t=5"
            // as the second argument.
            if (vid.contains("?")) {
                softVideoSharingGalleryView.play(vid.substring(0, vid.indexOf("?")),
                        vid.substring(vid.indexOf("?") + 1));
            } else {
                softVideoSharingGalleryView.play(vid);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is left to the gallery; the activity closes only when the gallery's hide ends in
        // finish().
        softVideoSharingGalleryView.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        softVideoSharingGalleryView.hide();
        closeGallery = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (closeGallery) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}

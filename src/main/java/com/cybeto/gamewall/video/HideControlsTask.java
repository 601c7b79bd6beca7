/*
 * Posted 3000 ms after playback starts, it dims the view's top controls to 0.75 alpha on API 16+,
 * flags them hidden and hides the media controller.
 */
package com.cybeto.gamewall.video;

import android.os.Build;

class HideControlsTask implements Runnable {
  private final InWallVideoView view;

  HideControlsTask(InWallVideoView view) {
    this.view = view;
  }

  @Override
  public void run() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      view.topControlsLayout.setAlpha(0.75f);
    }
    view.controlsHidden = true;
    view.videoPlayer.hideMediaController();
  }
}

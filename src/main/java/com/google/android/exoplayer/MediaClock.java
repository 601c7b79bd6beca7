package com.google.android.exoplayer;

import android.os.SystemClock;

/**
 * A {@link MediaClock} whose position advances with real time when started.
 */
class MediaClock {

  boolean started;

  long positionUs;
  long startTimeUs;


  /**
   * Starts the clock. Does nothing if the clock is already started.
   */
  public void start() {
    if (!started) {
      started = true;
      // While started, startTimeUs is the clock time at which position zero would have been, so
      // the position is elapsedSince(startTimeUs).
      startTimeUs = elapsedSince(positionUs);
    }
  }

  /**
   * Stops the clock. Does nothing if the clock is already stopped.
   */
  public void stop() {
    if (started) {
      positionUs = elapsedSince(startTimeUs);
      started = false;
    }
  }

  /**
   * @param positionUs The position to set in microseconds.
   */
  public void setPositionUs(long positionUs) {
    this.positionUs = positionUs;
    startTimeUs = elapsedSince(positionUs);
  }

  static long elapsedSince(long timeUs) {
    // elapsedRealtime is in milliseconds, so 5 ms becomes 5000 microseconds before the
    // subtraction.
    return SystemClock.elapsedRealtime() * 1000 - timeUs;
  }
}

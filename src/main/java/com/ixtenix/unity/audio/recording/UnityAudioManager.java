/*
 * Captures microphone audio on a background thread, converts 16-bit samples to floats and queues
 * them in a circular buffer that the caller drains chunk by chunk through getData. Unity starts
 * capture with acquireMicrophone and suspends or continues reading with pause and resume, which
 * share pauseLock with the read thread. Activity-pause events from the EventBus interrupt the
 * thread, which then releases the recorder. Capture is not restarted on resume: acquireMicrophone
 * must be called again.
 */
package com.ixtenix.unity.audio.recording;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.UnityCallback;
import com.ixtenix.unity.UnityHelper;

public class UnityAudioManager implements EventListener {
    
    // recording
    private Object pauseLock = new Object();
    private AudioRecord audioRecord;
    private int arBufferSize;
    private int sRate;
    private int readBufferSize;
    private short[] buffer;
    private Thread readThread;
    private AudioManager audioManager;

    /**
     * Holds at most pushBufferCount chunks; each chunk is one read's worth of float samples.
     */
    private CircBuffer<float[]> buffers;

    /**
     * Read by the capture thread and written by Unity callers, hence volatile. activityPaused is
     * only used on the UI thread.
     */
    private volatile boolean paused;
    private volatile boolean micAcquired;
    private boolean activityPaused;

    private Activity activity;

    private static final int FPS = 10;

    public UnityAudioManager(Activity activity) {
        this.activity = activity;

        // A new instance always starts with 0 here, so the rate and buffer size are worked out on
        // every construction.
        if (arBufferSize == 0) {
            int minBufSize = AudioRecord.ERROR_BAD_VALUE;
            int[] tryRates = { 16000, 8000 };
            for (int rate : tryRates) {
                sRate = rate;
                minBufSize = AudioRecord.getMinBufferSize(sRate,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // The first rate with a usable size wins, so 8000 Hz is tried only when 16000 Hz
                // is rejected.
                if (minBufSize >= 0) {
                    break;
                }
            }

            // at 16000Hz 16 bits/sample -> 16000 * 2 byte/s = 32000 bytes ->
            // for 10 frames per second at least a 1/10th of this needs to be
            // processed per second
            int desiredBufSize = sRate * 10 * 2 / FPS;

            if (minBufSize > desiredBufSize) {
                // at least this amount needs to be stored
                arBufferSize = minBufSize;
            } else {
                // Rounds up to the next whole multiple of the minimum above the target. At 16000
                // Hz the target is 32000 bytes; with a minimum of 1280 this gives 1280 * (25 + 1)
                // = 33280.
                arBufferSize = minBufSize * (desiredBufSize / minBufSize + 1);
            }

        }

        // One read covers a tenth of a second: 1600 samples at 16000 Hz.
        readBufferSize = sRate / FPS;
        audioManager = (AudioManager) activity
                .getSystemService(Activity.AUDIO_SERVICE);
        buffer = new short[readBufferSize];

        // 5 * sRate / (sRate / 10) gives 50 chunks, about five seconds of audio at either rate.
        int pushBufferCount = 5 * sRate / readBufferSize;

        buffers = new CircBuffer<float[]>(float[].class, pushBufferCount);

        // -2: activity paused, -1: activity resumed
        EventBus.getInstance().addListener(-2, this);
        EventBus.getInstance().addListener(-1, this);
    }

    public float getDeviceVolume() {

        // Music-stream volume as a fraction between 0 and 1. For example, 7 of 15 gives about
        // 0.47.
        return (float) audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC)
                / (float) audioManager
                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    }

    public int getMicrophoneSampleRate() {
        return sRate;
    }

    @UnityCallback
    public void acquireMicrophone() {

        UnityHelper.runOnUiThreadCustom(new Runnable() {

            @Override
            public void run() {
                // The request is dropped while the activity is paused; it must be repeated after
                // the resume event.
                if (activity != null && !activityPaused) {
                    startReadThread();
                }
            }

        });
    }

    private void startReadThread() {

        // A running thread is reused. A finished one is interrupted and joined, which returns at
        // once, before it is replaced.
        if (readThread != null) {
            if (readThread.isAlive()) {
                return;
            } else {
                readThread.interrupt();
                try {
                    readThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }

        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int numOfRetries = 0;
                int MAX_RETRY_COUNT = 30;

                // instantiate the AudioRecord object if needed, we use a while
                // to overcome recording start errors
                while (numOfRetries < MAX_RETRY_COUNT) {
                    try {
                        // Thirty attempts 100 ms apart give the recorder about three seconds to
                        // become available. An invalid argument ends the thread without capture,
                        // and micAcquired stays false.
                        audioRecord = new AudioRecord(
                                MediaRecorder.AudioSource.MIC, sRate,
                                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, arBufferSize);

                    } catch (IllegalArgumentException e) {
                        return;
                    }

                    // if the AudioRecord object was instantiated correctly
                    // start recording
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        audioRecord.startRecording();
                        micAcquired = true;
                        break;
                    }

                    // otherwise keep trying for a while
                    audioRecord.release();
                    try {
                        Thread.sleep(100);
                        numOfRetries++;
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                // Skipped when no attempt succeeded, so the thread then just ends.
                while (micAcquired) {
                    int read = 0;
                    if (audioRecord != null) {
                        read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            // A fresh array per read is needed because the short buffer is reused.
                            // Dividing by Short.MAX_VALUE maps 16384 to about 0.5.
                            float[] fbuffer = new float[read];
                            for (int i = 0; i < read; i++) {
                                fbuffer[i] = buffer[i] / (float) Short.MAX_VALUE;
                            }
                            buffers.push(fbuffer);
                        }
                    }
                    if (Thread.interrupted()) {
                        break;
                    }

                    // Sleeping after an empty or failed read keeps the loop from spinning.
                    if (read <= 0) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    // The pause check sits at the end of each pass, so a pause takes effect after
                    // the current read. An interrupt while waiting clears the flag and ends
                    // capture.
                    synchronized (pauseLock) {
                        if (paused) {
                            try {
                                pauseLock.wait();
                            } catch (InterruptedException e) {
                                paused = false;
                                break;
                            }
                        }
                    }
                }

                // Cleanup always releases the recorder, even if stop throws, and resets the state
                // so a later acquireMicrophone starts over.
                if (micAcquired) {
                    try {
                        if (audioRecord != null) {
                            audioRecord.stop();
                            audioRecord.release();
                        }
                    } catch (Exception e) {
                        if (audioRecord != null) {
                            audioRecord.release();
                        }
                    } finally {
                        audioRecord = null;
                        micAcquired = false;
                    }
                }
            }
        });
        readThread.setName("MTTAudioReadThread");

        readThread.start();
    }

    private void releaseMicrophone() {
        // The interrupt either wakes a paused thread from wait or is seen at the interrupt check
        // in the read loop.
        synchronized (pauseLock) {
            if (readThread != null) {
                readThread.interrupt();
            }
        }
    }

    @UnityCallback
    public void pause() {
        // Set on the caller's thread, in call order; the flag is volatile, so the Unity caller
        // never waits for pauseLock.
        paused = true;
    }

    @UnityCallback
    public void resume() {
        paused = false;
        // Only the wake-up runs on a new thread, so the Unity caller never waits for pauseLock.
        new Thread() {
            @Override
            public void run() {
                synchronized (pauseLock) {
                    pauseLock.notify();
                }
            };
        }.start();
    }

    public float[] getData() {
        // An empty queue gives an empty array rather than null, so callers can use the length
        // directly.
        float[] buffer = buffers.pop();
        if (buffer == null) {
            buffer = new float[0];
        }
        return buffer;
    }

    public boolean isMicrophoneAcquired() {
        return micAcquired;
    }

    public boolean resetBuffer() {
        // Drops queued audio but keeps capturing, and reports whether the microphone is still
        // held.
        buffers.clear();
        return micAcquired;
    }

    @Override
    public void onEvent(int eventType, Object data) {
        // Only the two registered event types arrive here; any other type is treated as a wiring
        // error and throws.
        switch (eventType) {
        case -2:
            releaseMicrophone();
            activityPaused = true;
            break;
        case -1:
            activityPaused = false;
            break;
        default:
            throw new IllegalStateException(
                    "Unhandeled event in AudioManager: " + eventType);
        }
    }
}

/*
 * Checks two engine services on a started game. The game center is neither available nor signed
 * in, so a leaderboard request is answered with a cancelled dialog message. The audio manager
 * acquires the microphone at 16000 Hz with a data buffer and releases it when the activity pauses.
 * It must end unpaused when pause and resume both arrive while its read thread holds pauseLock.
 */
package com.ixtenix.unity;

import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.ixtenix.bubbleshooterbattle.BubbleBattleNativeActivity;
import com.ixtenix.bubbleshooterbattle.TestGame;
import com.ixtenix.unity.audio.recording.UnityAudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;

import java.lang.reflect.Field;

@RunWith(DeviceRunner.class)
public class GameCenterAndMicrophoneTest {

	private TestGame game;
	private BubbleBattleNativeActivity activity;

	@Before
	public void startGame() throws Exception {
		game = new TestGame();
		activity = game.start();
	}

	@After
	public void finish() {
		game.finish();
	}

	@Test
	public void gameCenterIsOffAndALeaderboardRequestIsCancelled() throws Exception {
		assertFalse(activity.getGameCenter().isAvailable());
		assertFalse(activity.getGameCenter().isSignedIn());
		// With no game center the request is cancelled, and this is reported to the engine as
		// _NativeDialogCancelled.
		activity.getGameCenter().openLeaderboard(1);
		waitFor(() -> game.printed().contains("NativeBridge _NativeDialogCancelled"));
	}

	@Test
	public void microphoneIsAcquiredAndReleasedOnPause() throws Exception {
		activity.getAudioManager().acquireMicrophone();
		waitFor(() -> activity.getAudioManager().isMicrophoneAcquired());
		assertEquals(16000, activity.getAudioManager().getMicrophoneSampleRate());
		// Once the microphone is acquired, the sample data is there too.
		assertNotNull(activity.getAudioManager().getData());

		// Pausing the activity releases the microphone asynchronously, hence the wait.
		game.controller.pause();
		waitFor(() -> !activity.getAudioManager().isMicrophoneAcquired());
	}

	@Test
	public void microphoneResumedRightAfterAPauseIsNotLeftPaused() throws Exception {
		UnityAudioManager audio = activity.getAudioManager();
		// pauseLock and paused are private, so they are reached by reflection.
		Field lock = UnityAudioManager.class.getDeclaredField("pauseLock");
		lock.setAccessible(true);
		Field paused = UnityAudioManager.class.getDeclaredField("paused");
		paused.setAccessible(true);
		// the read thread holds the lock while the engine pauses and resumes
		synchronized (lock.get(audio)) {
			// Both calls happen while this thread holds the lock; each sleep gives the audio
			// threads time to reach it.
			audio.pause();
			Thread.sleep(100);
			audio.resume();
			Thread.sleep(100);
		}
		// After the lock is released, this gives whatever waited on it time to finish before
		// paused is read.
		Thread.sleep(200);
		assertFalse(paused.getBoolean(audio));
	}
}

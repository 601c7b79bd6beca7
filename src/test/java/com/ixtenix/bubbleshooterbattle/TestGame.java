package com.ixtenix.bubbleshooterbattle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.google.android.vending.expansion.downloader.Helpers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The game as the tests run it: the server stand-in serves a temporary folder, the game activity
 * is started as Android starts it, and what the program prints is kept.
 */
public class TestGame {

	public final File folder;
	public ActivityController<? extends Activity> controller;

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;

	public TestGame() throws IOException {
		folder = Files.createTempDirectory("backend").toFile();
		BackendServer.start(folder);
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				stdout.write(b);
				printed.write(b);
			}
		}, true));
	}

	/** Puts a file on the server at the path. */
	public TestGame serve(String path, String content) throws IOException {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return this;
	}

	/** Puts Google Play's billing service (the given stand-in) on the device. */
	public static void installPlayStore(IInAppBillingService.Stub service) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(InAppBillingService.ACTION_BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), service);
	}

	/** Puts the game's main expansion file with the given content in the device's obb folder. */
	public static void putExpansionFile(byte[] content) throws IOException {
		File file = new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(),
				Helpers.getExpansionAPKFileName(RuntimeEnvironment.getApplication(), true, BuildConfig.VERSION_CODE)));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	/** The device restarts: the alarms it holds are dropped and BOOT_COMPLETED goes to the receivers. */
	public static void reboot() {
		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			alarmManager.cancel(alarm.operation);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	public BubbleBattleNativeActivity start() {
		controller = Robolectric.buildActivity(BubbleBattleNativeActivity.class).setup();
		return (BubbleBattleNativeActivity) controller.get();
	}

	/** What the program printed so far. */
	public String printed() {
		return printed.toString();
	}

	/** The requests the server got whose "METHOD /path" starts so. */
	public static List<String> requests(String start) {
		List<String> found = new ArrayList<String>();
		for (String request : BackendServer.requests) {
			if (request.startsWith(start)) {
				found.add(request);
			}
		}
		return found;
	}

	/** Runs the main looper for the given time. */
	public static void idle(long millis) throws Exception {
		Launcher.idle(millis);
	}

	/** Runs the main looper until the condition holds; fails after thirty seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Launcher.idle(10);
		}
	}

	public void finish() {
		if (controller != null && !controller.get().isDestroyed()) {
			controller.destroy();
		}
		BackendServer.stop();
		System.setOut(stdout);
	}
}

package com.ixtenix.bubbleshooterbattle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gcm.GCMBaseIntentService;
import com.ixtenix.unity.expansionfiles.ExpansionFileActivity;

/**
 * The engine's part, for a run on this machine. It starts the game's server stand-in on a folder
 * (-Dbackend, optional), launches Main under Robolectric and follows each started activity to the
 * game activity, then plays the calls file (-Dcalls) line by line as the engine would, printing
 * each result and following the activities started, and at the end saves the top window to
 * target/screen.png. It also plays the device's and the push service's part (push, notification,
 * wifi, reboot, start).
 *
 * mvn -q test -Dtest=Launcher -Dcalls=examples/start.calls [-Dbackend=examples/backend]
 *     [-Dobb=<expansion file, put in the app's obb folder>] [-Dstandin.account=<account file>]
 */
@RunWith(DeviceRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	private ActivityController<? extends Activity> controller;
	/** The activities below the top one, the nearest first. */
	private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
	/** Whether the top activity is in the background. */
	private boolean paused;
	/** The result of the last call, the target "result". */
	private Object result;

	@Test
	public void run() throws Exception {
		if (System.getProperty("backend") != null) {
			BackendServer.start(new File(System.getProperty("backend")));
		}
		try {
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			TestGame.installPlayStore(new InAppBillingService());
			installLinkHandlers();
			if (System.getProperty("obb") != null) {
				TestGame.putExpansionFile(Files.readAllBytes(Paths.get(System.getProperty("obb"))));
			}
			controller = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup();
			follow();
			for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
				play(line.trim());
			}
			saveScreen(new File("target/screen.png"));
		} finally {
			BackendServer.stop();
		}
	}

	/** The Play Store's and a browser's link handling, as a device with them has; nothing of theirs runs. */
	private static void installLinkHandlers() {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		for (String[] app : new String[][] { { "com.android.vending", "market" }, { "com.android.browser", "http", "https" } }) {
			ComponentName component = new ComponentName(app[0], app[0] + ".ViewActivity");
			packages.addActivityIfNotPresent(component);
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			for (int i = 1; i < app.length; i++) {
				filter.addDataScheme(app[i]);
			}
			packages.addIntentFilterForActivity(component, filter);
		}
	}

	/**
	 * Starts each activity of this app that was started, until none is started; an expansion
	 * screen just started moves on by itself, so a start is waited for a while there. Links that
	 * other apps open are printed.
	 */
	private void follow() throws Exception {
		boolean moved = false;
		while (true) {
			Intent next = nextStart();
			for (int waited = 0; next == null && waited < 5000 && moved && controller.get() instanceof ExpansionFileActivity; waited += 10) {
				idle(10);
				next = nextStart();
			}
			if (next == null) {
				if (moved) {
					System.out.println("Launcher on " + controller.get().getClass().getName());
				}
				return;
			}
			ActivityController<? extends Activity> previous = controller;
			controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			if (!paused) {
				previous.pause();
			}
			controller.setup();
			if (!paused) {
				previous.stop();
			}
			paused = false;
			if (previous.get().isFinishing()) {
				previous.destroy();
			} else {
				below.push(previous);
			}
			moved = true;
		}
	}

	/** The next start of an activity of this app; other apps' links are printed as opened. */
	private static Intent nextStart() {
		Context context = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			ComponentName component = next.resolveActivity(context.getPackageManager());
			if (component != null && component.getPackageName().equals(context.getPackageName())) {
				return next.setComponent(component);
			}
			System.out.println("Launcher opens " + next.getData());
		}
		return null;
	}

	/** A finished top activity gives way to the one below, which comes back to the front. */
	private void closeFinished() {
		while (controller.get().isFinishing() && !below.isEmpty()) {
			if (!paused) {
				controller.pause();
			}
			controller.stop().destroy();
			controller = below.pop();
			controller.restart().resume();
			paused = false;
			System.out.println("Launcher on " + controller.get().getClass().getName());
		}
	}

	/**
	 * Runs the main looper for the given time, as the engine keeps the main thread going, and runs
	 * the services the program starts, as Android would.
	 */
	public static void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		long last = System.currentTimeMillis();
		do {
			// The main looper's clock keeps up with the real one, so delayed work comes due.
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				// only the app's own services: a bound service of another app is no start
				if (service.getComponent() != null) {
					Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
							.create().startCommand(0, 1);
				}
			}
			AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
			if (alarm != null && alarm.triggerAtTime <= System.currentTimeMillis()) {
				shadowOf(alarmManager).fireAlarm(alarm);
			}
			Thread.sleep(5);
		} while (System.currentTimeMillis() < end);
	}

	private void play(String line) throws Exception {
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		}
		List<String> words = split(line);
		Activity activity = controller.get();
		String first = words.get(0);
		if (first.equals("wait")) {
			idle(Long.parseLong(words.get(1)));
		} else if (first.equals("back")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
				if (dialog != null && dialog.isShowing()) {
					dialog.dispatchKeyEvent(key);
				} else {
					activity.dispatchKeyEvent(key);
				}
			}
		} else if (first.equals("tap")) {
			View root = topWindow();
			View view = root.findViewById(activity.getResources().getIdentifier(words.get(1), "id", activity.getPackageName()));
			int[] at = new int[2];
			view.getLocationInWindow(at);
			for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
				root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
			}
		} else if (first.equals("screen")) {
			saveScreen(new File(words.get(1)));
		} else if (first.equals("pause")) {
			controller.pause().stop();
			paused = true;
		} else if (first.equals("resume")) {
			controller.restart().resume();
			paused = false;
		} else if (first.equals("push")) {
			// as GCM delivers a message: the RECEIVE intent, with the message's data, to the app's GCM service
			activity.startService(extras(new Intent(GCMBaseIntentService.ACTION_RECEIVE)
					.setClassName(activity, activity.getPackageName() + ".GCMIntentService"), words));
		} else if (first.equals("notification")) {
			NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			shadowOf(notifications).getAllNotifications().get(Integer.parseInt(words.get(1)) - 1).contentIntent.send();
		} else if (first.equals("wifi")) {
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
					NetworkInfo.State.CONNECTED);
			shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
			activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		} else if (first.equals("reboot")) {
			TestGame.reboot();
		} else if (first.equals("start")) {
			activity.startActivity(extras(new Intent().setClassName(activity, words.get(1)), words.subList(1, words.size())));
		} else {
			Object target = activity;
			Class<?> type;
			if (first.equals("result")) {
				target = result;
				type = result.getClass();
			} else if (first.equals("activity") || first.startsWith("activity.")) {
				for (String getter : first.substring("activity".length()).split("\\.")) {
					if (!getter.isEmpty()) {
						target = target.getClass().getMethod(getter).invoke(target);
					}
				}
				type = target.getClass();
			} else {
				target = null;
				type = Class.forName(first);
			}
			result = invoke(type, target, words.get(1), words.subList(2, words.size()), activity);
			System.out.println("call " + line + " -> " + describe(result));
		}
		idle(50);
		follow();
		closeFinished();
	}

	/** The intent with the string extras that the words after the first give as key=value. */
	private static Intent extras(Intent intent, List<String> words) {
		for (String word : words.subList(1, words.size())) {
			intent.putExtra(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
		}
		return intent;
	}

	private static String describe(Object result) {
		if (result != null && result.getClass().isArray()) {
			return result.getClass().getComponentType() + "[" + Array.getLength(result) + "]";
		}
		return String.valueOf(result);
	}

	/** Calls the method, or with the name "new" the constructor, whose parameters take the arguments. */
	private static Object invoke(Class<?> type, Object target, String name, List<String> args, Activity activity) throws Exception {
		if (name.equals("new")) {
			for (Constructor<?> constructor : type.getConstructors()) {
				if (constructor.getParameterCount() == args.size()) {
					try {
						Object[] values = new Object[args.size()];
						for (int i = 0; i < values.length; i++) {
							values[i] = convert(args.get(i), constructor.getParameterTypes()[i], activity);
						}
						return constructor.newInstance(values);
					} catch (IllegalArgumentException e) {
						// another constructor may take the arguments
					}
				}
			}
		}
		for (Method method : type.getMethods()) {
			int fixed = method.isVarArgs() ? method.getParameterCount() - 1 : method.getParameterCount();
			if (!method.getName().equals(name) || args.size() < fixed || (!method.isVarArgs() && args.size() != fixed)) {
				continue;
			}
			Object[] values = new Object[method.getParameterCount()];
			try {
				for (int i = 0; i < fixed; i++) {
					values[i] = convert(args.get(i), method.getParameterTypes()[i], activity);
				}
				if (method.isVarArgs()) {
					Class<?> component = method.getParameterTypes()[fixed].getComponentType();
					Object rest = Array.newInstance(component, args.size() - fixed);
					for (int i = fixed; i < args.size(); i++) {
						Array.set(rest, i - fixed, convert(args.get(i), component, activity));
					}
					values[fixed] = rest;
				}
			} catch (IllegalArgumentException e) {
				continue;
			}
			Object result = method.invoke(target, values);
			return method.getReturnType() == void.class ? "done" : result;
		}
		throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
	}

	private static Object convert(String arg, Class<?> type, Activity activity) {
		if (arg.equals("null") && !type.isPrimitive()) {
			return null;
		} else if (arg.equals("activity") && type.isInstance(activity)) {
			return activity;
		} else if (type == boolean.class || type == Boolean.class) {
			if (!arg.equals("true") && !arg.equals("false")) {
				throw new IllegalArgumentException(arg);
			}
			return Boolean.valueOf(arg);
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(arg);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(arg);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(arg);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(arg);
		} else if (type == String.class || type == Object.class) {
			return arg;
		}
		throw new IllegalArgumentException(arg);
	}

	/** Words split at spaces; "text with spaces" is one word, without its quotes. */
	private static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (matcher.find()) {
			words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		}
		return words;
	}

	private View topWindow() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : controller.get().getWindow().getDecorView();
	}

	private void saveScreen(File file) throws Exception {
		View root = topWindow();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen saved to " + file);
	}
}

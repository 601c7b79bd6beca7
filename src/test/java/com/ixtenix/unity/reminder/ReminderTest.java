/*
 * Checks local reminders: scheduling through AlarmManager, posting the notification when the alarm
 * fires, clearing all reminders, re-arming after a reboot and ignoring a reminder with no text.
 * The alarm and notification shadows are fields, so each test reads the same system services that
 * `LocalReminder` writes to.
 */
package com.ixtenix.unity.reminder;

import static com.ixtenix.bubbleshooterbattle.TestGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixtenix.bubbleshooterbattle.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.ixtenix.bubbleshooterbattle.DeviceRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(DeviceRunner.class)
public class ReminderTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void reminderAlarmPostsItsNotification() throws Exception {
		// The reminder is due in one minute. The alarm is expected 500 ms later: with now =
		// 1,000,000 it is due at 1,060,000, and the alarm triggers at 1,060,500.
		long at = System.currentTimeMillis() + 60000;
		LocalReminder.setReminder(context, "Come back and pop some bubbles!", at, null, null, "r1", null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(at + 500, alarm.triggerAtTime);

		// Firing the alarm's PendingIntent runs the receiver as the real alarm would.
		alarm.operation.send();
		waitFor(() -> notifications.getAllNotifications().size() == 1);
		assertEquals("Come back and pop some bubbles!", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void clearRemindersCancelsEverySetReminder() {
		LocalReminder.setReminder(context, "one", System.currentTimeMillis() + 60000, null, null, "r1", null);
		LocalReminder.setReminder(context, "two", System.currentTimeMillis() + 120000, null, null, "r2", null);
		// Reminders with different ids each keep their own alarm.
		assertEquals(2, alarms.getScheduledAlarms().size());
		LocalReminder.clearReminders(context);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void bootReArmsTheFutureReminders() throws Exception {
		// Time 0 is long past, so after the reboot only the two future reminders are scheduled
		// again.
		LocalReminder.setReminder(context, "past", 0, null, null, "r0", null);
		LocalReminder.setReminder(context, "one", System.currentTimeMillis() + 60000, null, null, "r1", null);
		LocalReminder.setReminder(context, "two", System.currentTimeMillis() + 120000, null, null, "r2", null);
		TestGame.reboot();
		TestGame.idle(100);
		assertEquals(2, alarms.getScheduledAlarms().size());
	}

	@Test
	public void reminderWithoutTextIsNotShown() throws Exception {
		// The intent carries only an id, with no text, and that is not enough to post a
		// notification.
		new LocalReminder().onReceive(context, new Intent().putExtra("id", 7));
		TestGame.idle(100);
		assertEquals(0, notifications.getAllNotifications().size());
	}
}

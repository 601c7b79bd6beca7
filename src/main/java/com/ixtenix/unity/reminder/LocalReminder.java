/*
 * Schedules local reminders with AlarmManager and shows them through PushHandler when the alarm
 * fires. Each reminder's text, sound, icon, alt id, group and timestamp live in the "prefs"
 * SharedPreferences under keys suffixed by an index. "reminderId" holds the next free index.
 * setReminder stores a reminder and arms it, setAlarm (re)arms one index, onReceive turns a fired
 * alarm into a notification, and clearReminders wipes every index below the counter.
 */
package com.ixtenix.unity.reminder;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.push.PushHandler;

public class LocalReminder extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getExtras() != null) {
			int id = intent.getExtras().getInt("id");

			SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	    	String text = preferences.getString("reminderText"+id, null);
	    	String sound = preferences.getString("reminderSound"+id, null);
	    	String icon = preferences.getString("reminderIcon"+id, null);
	    	String altId = preferences.getString("reminderAltId"+id, null);
	    	String group = preferences.getString("reminderGroup"+id, null);

	    	// A cleared or never-written index has null text, so nothing is shown.
	    	if (text != null) {
	    		Intent in = new Intent();
				// The one stored text serves as both the short and the long message.
				in.putExtra("short", text);
				in.putExtra("long", text);
				if (sound != null) {
					in.putExtra("sound", sound);
				}
				in.putExtra("icon", icon);
				in.putExtra("altId", altId);
				in.putExtra("group", group);
				in.putExtra("reminder", true); // flag that this is local reminder
	    		
	    		PushHandler.onMessage(context, in);
	    	}//if
		}//if
	}//onReceive

    public static void setAlarm(Context context, int id, boolean now) {
    	SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    	// A timestamp of 0 means no reminder at this index, so nothing is scheduled.
    	long ts = preferences.getLong("reminderTs"+id, 0);

    	if (ts != 0) {
    		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    		Intent alarmIntent = new Intent(context, LocalReminder.class);
    		alarmIntent.putExtra("id", id);

    		// The index is the request code, so each reminder gets its own PendingIntent, and
    		// cancelling first replaces any earlier alarm for that index.
    		PendingIntent pi = PendingIntent.getBroadcast(context, id, alarmIntent, 0);

    		alarmManager.cancel(pi);
    		// With now=true the alarm is set even for a past time and the counter moves to id+1.
    		// With now=false only future times are re-armed and the counter is left alone.
    		if (now) {
    			alarmManager.set(AlarmManager.RTC_WAKEUP, ts, pi); //wake-up device
    			SharedPreferences.Editor e = preferences.edit();
        		e.putInt("reminderId", id+1);
        		e.commit();
    		} else {
    			if (ts > System.currentTimeMillis()) {
	    			alarmManager.set(AlarmManager.RTC_WAKEUP, ts, pi); //wake-up device
    			}//if
    		}//else
    	}
    }//setAlarm

    public static void clearReminders(Context context) {
    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        
        PushHandler.clearExpandedNotifications(context);

    	SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    	SharedPreferences.Editor e = preferences.edit();

    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    	int id = preferences.getInt("reminderId", 0);
    	// Loops up to the counter, since indices at or above it were never written.
    	for (int i=0; i<id; i++) {
    		e.putString("reminderText"+i, null);
    		e.putString("reminderSound"+i, null);
    		e.putString("reminderIcon"+i, null);
    		e.putString("reminderAltId"+i, null);
    		e.putString("reminderGroup"+i, null);
    		e.putLong("reminderTs"+i, 0);

    		Intent alarmIntent = new Intent(context, LocalReminder.class);
    		alarmIntent.putExtra("id", i);

    		PendingIntent pi = PendingIntent.getBroadcast(context, i, alarmIntent, 0);
    		alarmManager.cancel(pi);
    	}
    	e.putInt("reminderId", 0);
    	
    	e.commit();
    }//clearReminders
    
    public static void setReminder(Context context, String text, long ts, String sound, String icon, String altId, String group) {
    	StringBuilder sb = new StringBuilder();
    	sb.append(text);
    	sb.append(", ");
    	sb.append(ts);
    	sb.append(", ");
    	sb.append(sound);
    	sb.append(", ");
    	sb.append(icon);
    	
    	SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    	int id = preferences.getInt("reminderId", 0);

    	SharedPreferences.Editor e = preferences.edit();
		e.putString("reminderText"+id, text);
		e.putString("reminderSound"+id, sound);
		e.putString("reminderIcon"+id, icon);
		e.putString("reminderAltId"+id, altId);
		e.putString("reminderGroup"+id, group);
		// The stored time is 500 ms later than the requested ts.
		e.putLong("reminderTs"+id, ts+500);
		e.commit();

		// Arms the alarm with now=true, which also advances the counter: with the counter at 3,
		// the reminder is stored at index 3 and the counter becomes 4.
		setAlarm(context, id, true);
	}//setReminder
}//LocalReminder

/*
 * Re-arms each stored reminder index below the counter when the broadcast arrives, with now=false
 * so only reminders still in the future are scheduled.
 */
package com.ixtenix.unity.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class LocalReminderReboot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    	int id = preferences.getInt("reminderId", 0);
    	
    	for (int i=0; i<id; i++) {
			LocalReminder.setAlarm(context, i, false);
    	}//for i
	}//onReceive
}//LocalReminderReboot

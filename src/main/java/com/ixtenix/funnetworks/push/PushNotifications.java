/*
 * Keeps an Activity and re-triggers PushHandler registration, limited to once a week through a
 * timestamp kept in "prefs", and counts app starts up to three.
 */
package com.ixtenix.funnetworks.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class PushNotifications{

	private int rewardIconRid = -1;
	private int rewardAmount = 0;
	final Activity activity;
	private static boolean registered = false;
	
	public PushNotifications(Activity activity) {
		this.activity = activity;		
	}
	
	public void reRegister(){
		reRegister(activity, false);
	}
	
	public static void reRegister(Activity activity, boolean force){
		
		SharedPreferences funPrefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0);		
		
		// Requires Froyo or later, the "notifications" setting on, and a stored "pnp" URL;
		// otherwise nothing happens.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && funPrefs.getBoolean("notifications", false) && activity.getSharedPreferences("prefs", 0).contains("pnp")){
			
			long now = System.currentTimeMillis();
			long lastRegTs = activity.getSharedPreferences("prefs", 0).getLong("notificationsRegistrationTs", 0);
			long diff;
			
			// Re-register at most once a week unless forced
			if(lastRegTs > 0){
				diff = now - lastRegTs;				
				// 1000*60*60*24*7 = 604800000 ms, which still fits an int. force matters only
				// after a first registration, since a missing timestamp always registers.
				if(diff >= 1000*60*60*24*7 || force){					
					updateNotificationRegistrationTs(activity);
				}
			}else{
				updateNotificationRegistrationTs(activity);
			}		
		}
	}
	
	public void updateNotificationRegistrationTs(){
		updateNotificationRegistrationTs(activity);
	}
	
	/**
	 * The timestamp is written right after registration starts, not after it succeeds.
	 */
	public static void updateNotificationRegistrationTs(Activity activity){
		PushHandler.register(activity);
		SharedPreferences settings = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("notificationsRegistrationTs", System.currentTimeMillis());
		editor.commit();
	}
	
	
	public void setRewardIconRID(int rid){				
		rewardIconRid = rid;
	}
	
	public void setRewardAmount(int amount){
		rewardAmount = amount;
	}
	
	
	public void countAppStarts(){
		SharedPreferences settings = activity.getSharedPreferences("PushNotifications", Context.MODE_PRIVATE);
		int numStarts = settings.getInt("numStarts", 0);
		// Stops counting once three starts have been recorded.
		if(numStarts < 3){
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("numStarts", numStarts + 1).commit();
		}		
		
	}	
}

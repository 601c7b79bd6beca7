/*
 * A full-screen host activity for one of two controllers, handed over through static fields. Each
 * startActivity overload stores its controller, clears the other one and launches the activity
 * with the ad's orientation as an extra. onCreate applies that orientation and passes the activity
 * to whichever controller is set. Orientation changes go to both controllers, while pause and
 * resume go only to the video controller. Pressing back only writes a log entry.
 */
package com.alrano.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.alrano.android.advert.AppJSInterface;
import com.alrano.android.util.AppExceptionHandler;
import com.alrano.android.util.AppLog;

public class AppModuleActivity extends Activity {
	/**
	 * These are static so that a controller passed to startActivity reaches the new instance,
	 * which an Intent cannot carry. Each overload nulls the other field, so only one is set after
	 * a launch.
	 */
	private static AppModuleController moduleController;
	private static AppVideoModuleController videoModuleController;
	private int orientationMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();

		// Finishes at once if there is no intent or neither controller is set, for example after
		// onDestroy has cleared the video controller.
		if (i == null || (videoModuleController == null && moduleController == null)) {
			AppLog.e("AlraNo", AppExceptionHandler.decrypt(""));
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Value 1 selects landscape and 2 selects portrait; 0 (also the default when the extra
			// is missing) or any other value selects the sensor. The sensor-based fixed
			// orientations are used only from Gingerbread on.
			orientationMode = i.getIntExtra("orientation", 0);
			if (orientationMode == 1) {
				// landscape
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
				
			} else if (orientationMode == 2) {
				// portrait
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
				
			} else {
				//Auto Orientation
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			
			showModuleInActivity();
		
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only landscape or portrait values are passed on; any other orientation value is ignored.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || 
				newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			if (videoModuleController != null) {
				videoModuleController.updateLayout(newConfig.orientation);
			}
			
			if (moduleController != null) {
				// The call is static on AppModuleController, so the null check only decides
				// whether it runs.
				AppModuleController.updateLayout(newConfig.orientation);
			}
		}
	}
	
	public static boolean startActivity(Context inContext, AppModuleController inAppModule, AppAd inAppAd) {
		boolean activityStarted = false;
		if (inContext != null && inAppAd != null && inAppModule != null) { 
			moduleController = inAppModule;
			videoModuleController = null;
			Intent i = new Intent(inContext, AppModuleActivity.class);

			// A new task is needed because inContext may not be an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			i.putExtra("orientation", inAppAd.getOrientation());

			inContext.startActivity(i);
			activityStarted = true;
		} else {
			// Nothing is started when any argument is null; the caller gets false.
			AppLog.e("AlraNo", AppJSInterface.decrypt(""));
			activityStarted = false;
		}
		return activityStarted;	
	}
	
	public static boolean startActivity(Context inContext, AppVideoModuleController inVideoModuleController, AppAd inAppAd) {
		boolean activityStarted = false;
		if (inContext != null && inAppAd!=null && inVideoModuleController != null) { 
			videoModuleController = inVideoModuleController;
			moduleController = null;
			Intent i = new Intent(inContext, AppModuleActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			i.putExtra("orientation", inAppAd.getOrientation());

			inContext.startActivity(i);
			activityStarted = true;
		} else {
			AppLog.e("AlraNo", AppExceptionHandler.decrypt(""));
			activityStarted = false;
		}
		return activityStarted;	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the video controller takes part in pause and resume.
		if(videoModuleController != null)
			videoModuleController.resume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(videoModuleController != null)
			videoModuleController.pause();
	}

	private void showModuleInActivity() {
		
		if (videoModuleController != null){
			videoModuleController.displayModuleInCurrentActity(this);
		}
		if (moduleController != null) {
			moduleController.displayModuleInCurrentActivity(this);
		}	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the video controller is cleared; moduleController stays set until a later
		// startActivity replaces it.
		videoModuleController = null;
	}

	@Override
	public void onBackPressed() {
		// Super is not called, so the back key does not close this activity.
		AppLog.d("AlraNo", AppJSInterface.decrypt(""));
		
	}
}

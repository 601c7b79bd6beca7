/*
 * Bridges EventBus events to a Wi-Fi broadcast receiver for the native activity. Event -1
 * registers this object for network-state broadcasts, -2 unregisters it, and -6 drops the activity
 * reference. While it is registered, each broadcast whose network info reports CONNECTED calls the
 * activity's onInternetConnectionEstablished.
 */
package com.ixtenix.bubbleshooterbattle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class NetworkStateChangedReciever extends BroadcastReceiver implements EventListener {
	
	public static boolean screenOn = true;
	public static boolean resumeWhenUserPresent = false;
	
	private BubbleBattleNativeActivity mainActivity;

	
	public NetworkStateChangedReciever(BubbleBattleNativeActivity mainActivity) {
		super();
		this.mainActivity = mainActivity;
		
		// Subscribing happens in the constructor, so creating the object is enough to receive the
		// three events; nothing shown here removes these listeners.
		EventBus.getInstance().addListener(-6, this);
		EventBus.getInstance().addListener(-1, this);
		EventBus.getInstance().addListener(-2, this);
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(
					WifiManager.EXTRA_NETWORK_INFO);
			
	        // Calling equals on the constant means a null state is treated as not connected rather
	        // than throwing.
	        if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
	        	mainActivity.onInternetConnectionEstablished();
	        }
		}
	}


	@Override
	public void onEvent(int eventId, Object eventParam) {
		
		switch (eventId) {
		case -1:
			IntentFilter inetFilter = new IntentFilter();
			inetFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			// Event -1 must come before -2, because Android throws IllegalArgumentException when
			// unregisterReceiver is given a receiver that was never registered.
			mainActivity.registerReceiver(this, inetFilter);
			break;
			
		case -2:
			mainActivity.unregisterReceiver(this);
			break;

		case -6:
			cleanup(); 
            break;

		default:
			break;
		}
		
	}
	

	private void cleanup() {
		
		// Only the activity reference is cleared; the EventBus listeners and any broadcast
		// registration stay in place.
		mainActivity = null;
	}


}

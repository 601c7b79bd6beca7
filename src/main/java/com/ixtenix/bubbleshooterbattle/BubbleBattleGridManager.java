/*
 * Builds a GridManager for the given activity, passing 0 and the client data straight to the
 * parent constructor.
 */
package com.ixtenix.bubbleshooterbattle;

import android.app.Activity;

import com.ixtenix.funnetworks.grid.GridManager;

public class BubbleBattleGridManager extends GridManager {
	
	public BubbleBattleGridManager (Activity activity, Object clientData) {
		super(activity, 0, clientData);		
	}

}

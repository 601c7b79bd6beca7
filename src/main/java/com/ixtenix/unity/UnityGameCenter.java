/*
 * Bridges Unity's score and leaderboard calls to a GameCenter that is created lazily on the UI
 * thread from the store settings. The constructor registers for five event ids. Events -500 and
 * -501 update the signed-in state and notify Unity. Events -5, -3 and -1 are queued until the
 * GameCenter exists and then replayed to it in arrival order. A leaderboard request that needs
 * sign-in first is remembered and reopened when event -501 arrives.
 */
package com.ixtenix.unity;

import android.app.Activity;
import android.util.SparseArray;
import android.widget.Toast;

import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.util.Util;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.store.settings.BaseStoreSettings;

import java.util.LinkedHashSet;

public abstract class UnityGameCenter implements EventListener {

	protected Activity activity;
	
	private GameCenter gameCenter;
	private boolean openingLeaderboard;
	private int openLeaderboardsAfterSignInId = -1;
	
	/**
	 * A LinkedHashSet keeps arrival order for the replay in lateInit.
	 */
	private LinkedHashSet<EventPair> preInitEvents = new LinkedHashSet<EventPair>();
	
	/**
	 * volatile, so a write made in onEvent is seen by isSignedIn callers on other threads.
	 */
	private volatile boolean signedIn = false;
	
	/**
	 * Maps Unity game ids to leaderboard string resource ids; an id missing here makes both score
	 * submission and leaderboard opening show an "Undefined gameId" toast.
	 */
	protected static SparseArray<Integer> gameCenterGameIds = new SparseArray<Integer>();

	public UnityGameCenter(Activity activity) {
		this.activity = activity;
		EventBus.getInstance().addListener(-500, this);
		EventBus.getInstance().addListener(-501, this);
		EventBus.getInstance().addListener(-5, this);
		EventBus.getInstance().addListener(-3, this);
		EventBus.getInstance().addListener(-1, this);
	}
	
	/**
	 * Must run on the UI thread. Events queued before the GameCenter existed are delivered to it
	 * once, in order. An exception from one event is dropped and the remaining events are still
	 * delivered, and the queue is then cleared.
	 */
	private void lateInit() {
		Util.ensureUiThread();
		
		if(this.gameCenter == null) {
			this.gameCenter = this.getStoreSettings().getGameCenter(this.activity);
			
			for(EventPair e : this.preInitEvents) {
				try {
					EventListener ctrl = (EventListener) this.gameCenter;
					ctrl.onEvent(e.eventId, e.data);
				} catch (Exception ex) {
				}
			}
			this.preInitEvents.clear();
		}
	}
	
	@UnityCallback
	public boolean isAvailable() {
		return this.getStoreSettings().useGameCenter();
	}
	
	@UnityCallback
	public boolean isSignedIn() {
		return this.signedIn;
	}
	
	@UnityCallback
	public void submitGameScore(final int gameId, final long score) {
		
		UnityHelper.runOnUiThreadCustom(new Runnable() {
			
			@Override
			public void run() {
				
				lateInit();
				
				Integer leaderboardResId = gameCenterGameIds.get(gameId);
				if(leaderboardResId != null) {
					if(gameCenter != null) {
						gameCenter.submitScore(leaderboardResId, score, score);
						
						// The stored score is read back and reported. For example, gameId 7 with a
						// returned value of 1200 sends {"gameHiScore":[{"id":"7","score":"1200"}]}
						// to _OnHiScoreUpdate, with both fields as strings.
						gameCenter.getScore(activity.getString(leaderboardResId), new GameCenter.GameCenterCallback() {
							
							@Override
							public void callback(Object value) {
								
								JsonArray jsonArray = new JsonArray();
								JsonObject gameHiScore = new JsonObject();
								gameHiScore.addProperty("id", "" + gameId);
								gameHiScore.addProperty("score", "" + value);
								jsonArray.add(gameHiScore);
								
								JsonObject result = new JsonObject();
								result.add("gameHiScore", jsonArray);
								
								UnityHelper.unitySendMessage("_OnHiScoreUpdate", result.toString());
							}
							
						});
					}
				} else {
					Toast.makeText(activity, "Undefined gameId: " + gameId, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@UnityCallback
	public void openLeaderboard(final int gameId) {
		
		UnityHelper.runOnUiThreadCustom(new Runnable() {
			
			@Override
			public void run() {
				
				lateInit();

				Integer leaderboardResId = gameCenterGameIds.get(gameId);
				
				// Set before the id check, so a sign-out while the leaderboard is pending still
				// reports a cancelled dialog to Unity.
				openingLeaderboard = true;
				if(leaderboardResId != null) {
					
					String leaderboardId = activity.getString(leaderboardResId);
					
					// true means sign-in is needed first; the leaderboard is reopened after sign-in
					if(gameCenter.showLeaderboard(leaderboardId)) {
						openLeaderboardsAfterSignInId = gameId;
					} 
				} else {
					UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
					openingLeaderboard = false;
					Toast.makeText(activity, "Undefined gameId: " + gameId, Toast.LENGTH_LONG).show();
				}
			}
		});	
	}
	
	@Override
	public void onEvent(int eventId, Object eventArg) {

		switch (eventId) {
		case -500: {
			signedIn = false;
			UnityHelper.unitySendMessage("_OnSignOut", "");
			openLeaderboardsAfterSignInId = -1;
			if(openingLeaderboard) {
				UnityHelper.unitySendMessage("_NativeDialogCancelled", "");
			}
			openingLeaderboard = false;
			break;
		}
		// Reopens a leaderboard that openLeaderboard deferred, then clears the pending id so it
		// opens only once.
		case -501: {
			signedIn = true;
			UnityHelper.unitySendMessage("_OnSignIn", "");
			if(openLeaderboardsAfterSignInId != -1) {
				openLeaderboard(openLeaderboardsAfterSignInId);
				openLeaderboardsAfterSignInId = -1;
			}
			openingLeaderboard = false;
			break;
		}
		case -5:
		case -3:
		// Stored here only until the GameCenter exists; after that, these ids are ignored by this
		// class.
		case -1: {
			if(this.gameCenter == null) {
				this.preInitEvents.add(new EventPair(eventId, eventArg));
			}
			break;
		}
		default: {
			throw new IllegalStateException("Unknown eventId=" + eventId);
		}
		}
	}
	
	public abstract BaseStoreSettings getStoreSettings();
	
}

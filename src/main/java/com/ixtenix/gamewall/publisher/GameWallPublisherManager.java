/*
 * Connects an activity to a GameWallImpl: it builds the wall, passes the wall's callbacks to the
 * host, and drives the wall's lifecycle from EventBus events. startPublisher must run first, since
 * it creates the wall, stores the reward callback and bus, and registers for the lifecycle ids;
 * most other methods do nothing while the wall is null. Show, hide and back-press requests from
 * the soft-view base go to the wall. Changes in the wall's visibility and availability update
 * local flags, hide the view or fire a bus event, and subclasses supply hideView.
 */
package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.cybeto.gamewall.Bee7InnerAppImpl;
import com.cybeto.gamewall.GameWallImpl;
import com.cybeto.gamewall.interfaces.Bee7GameWallManager;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.ArrayList;
import java.util.List;

public abstract class GameWallPublisherManager extends AbstractSoftViewHelper
		implements Bee7GameWallManager, EventListener {

	private static String TAG = "GameWallPublisherManager";
	private boolean debugMode = false;
	private boolean appInChildmode = false;

	private String testVendorId;

	private Activity activity;
	private ViewGroup placeholderViewGroup;
	private GameWallImpl gameWall;
	private RewardInterface rewardInterface;
	private EventBus eventBus;
	private List<Bee7InnerAppImpl> localMinigames;

	private boolean available;
	private boolean gameWallVisible;

	public static final int SOFT_VIEW_ID = 19873568;

	public GameWallPublisherManager(Activity activity,
			ViewGroup placeholderViewGroup) {
		this.activity = activity;
		this.placeholderViewGroup = placeholderViewGroup;
		available = false;
		gameWallVisible = false;
	}

	public void startPublisher(String apiKey, String currentCountry,
			EventBus eventBus, RewardInterface rewardInterface) {
		this.rewardInterface = rewardInterface;
		this.eventBus = eventBus;
		// Local minigames are copied into the offer list given to the wall, so setLocalMinigames
		// has to be called before startPublisher to have any effect.
		List<AppOffer> apps = new ArrayList<AppOffer>();
		if (localMinigames != null) {
			for (AppOffer app : localMinigames) {
				apps.add(app);
			}
		}

		// With an empty or null API key the wall is built from the local offers alone, without the
		// key or the test vendor id.
		if (TextUtils.isEmpty(apiKey)) {
			Logger.warn(TAG,
					"Gamewall publisher API key empty. Probably Amazon built");
			gameWall = new GameWallImpl(activity, this, apps);
		} else {
			gameWall = new GameWallImpl(activity, this, apiKey, testVendorId,
					apps);
		}
		if (eventBus != null) {
			eventBus.addListener(-1, this);
			eventBus.addListener(-7, this);
			eventBus.addListener(-2, this);
			eventBus.addListener(-6, this);
			eventBus.addListener(-154, this);
		}

		// Checks the launching intent for claim data right away; the -1 event repeats this check
		// before resuming.
		gameWall.checkForClaimData(activity.getIntent());
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public abstract void hideView();

	public List<Bee7InnerAppImpl> getLocalMinigames() {
		return localMinigames;
	}

	public void setLocalMinigames(List<Bee7InnerAppImpl> localMinigames) {
		this.localMinigames = localMinigames;
	}

	public String getTestVendorId() {
		return testVendorId;
	}

	public void setTestVendorId(String testVendorId) {
		this.testVendorId = testVendorId;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public boolean isAppInChildmode() {
		return appInChildmode;
	}

	public void setAppInChildmode(boolean appInChildmode) {
		this.appInChildmode = appInChildmode;
	}

	public void onGameWallButtonImpression() {
		if (gameWall != null) {
			gameWall.onGameWallButtonImpression();
		}
	}

	/**
	 * Unlike the other wall calls this one has no null check, so it requires startPublisher to
	 * have run.
	 */
	public Bitmap getAppOfferIcon(String claimedAppId) {
		return gameWall.a(claimedAppId);
	}
	
	public Bitmap getAppOfferIcon(Reward reward) {
		return gameWall.a(reward);
	}

	public void setAgeGate(boolean ageGateEnabled) {
		if (gameWall != null) {
			gameWall.setAgeGate(ageGateEnabled);
		}
	}

	public void setTestVariant(String testVariant) {
		if (gameWall != null) {
			gameWall.setTestVariant(testVariant);
		}
	}

	@Override
	protected boolean canShowInternal() {
		if(debugMode) {
			return true;
		}
		// Outside debug mode the wall can be shown if it reported availability or if there are at
		// least two local minigames: a list of one gives false, a list of two gives true.
		return available
				|| ((localMinigames != null) && (localMinigames.size() > 1));
	}

	@Override
	protected void showInternal() {
		if (gameWall != null) {
			gameWall.show(activity);
		}
	}

	@Override
	protected void hideInternal() {
		if (gameWall != null) {
			gameWall.hide();
		}
	}

	@Override
	protected void cancelInternal() {
		hideView();
	}

	@Override
	protected boolean onBackPressedInternal() {
		return gameWall != null && gameWall.a();
	}

	public interface RewardInterface {
		void giveReward(Reward reward);
	}

	@Override
	public void onGiveReward(Reward reward) {
		if (rewardInterface != null) {
			rewardInterface.giveReward(reward);
		}
	}

	@Override
	public boolean onGameWallWillClose() {
		return true;
	}

	@Override
	public void onAvailableChange(boolean available) {
		this.available = available;
		if (eventBus != null) {
			// Availability is sent out as event 12001 with a Boolean payload, after the flag read
			// by canShowInternal has been updated.
			eventBus.fireEvent(12001, Boolean.valueOf(available));
		}
	}

	@Override
	public void onVisibleChange(boolean isVisible, boolean statusChanged) {
		// Only a reported status change acts here; a close also hides the host view, so the two
		// stay in step.
		if (statusChanged && !isVisible) {
			gameWallVisible = false;
			hideView();
		} else if (statusChanged && isVisible) {
			gameWallVisible = true;
		}
	}

	@Override
	public void onReportingId(String tag, long id) {
	}

	@Override
	public void onEvent(int eventId, Object transferObject) {
		// The payload is read only for -154, where it must be a non-null Boolean because it is
		// unboxed; the other ids resume, pause or destroy the wall.
		switch (eventId) {
		case -1:
			if (gameWall != null) {
				gameWall.checkForClaimData(activity.getIntent());
				gameWall.resume();
			}
			break;
		case -154:
			if (gameWall != null) {
				gameWall.setAgeGate((Boolean) transferObject);
			}
			break;
		case -7:
		case -2:
			if (gameWall != null) {
				gameWall.pause();
			}
			break;
		case -6:
			if (gameWall != null) {
				gameWall.destroy();
			}
			break;
		default:
			break;
		}
	}

	public boolean isGameWallVisible() {
		return gameWallVisible;
	}

	public GameWallImpl getGameWall() {
		return gameWall;
	}
}

package com.ixtenix.talkingfriends.ui.state;

import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;

/**
 * Keeps a screen's current state and hands it the actions fired at it.
 */
public class UiStateManager {

	private UiState currentState;

	public UiStateManager() {
	}

	public void fireAction(UiState state, WardrobeAction action) {
		fireAction(state, action, null);
	}

	/** Makes the state the current one and hands it the action. */
	public void fireAction(UiState state, WardrobeAction action, Object data) {
		currentState = state;
		state.onAction(this, action, data);
	}

	/** The state the last action went to; null before any. */
	public UiState getCurrentState() {
		return currentState;
	}
}

package com.ixtenix.talkingfriends.ui.state;

import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;

/**
 * A state of a screen: it acts on the actions fired at it through its {@link UiStateManager}.
 */
public abstract class UiState {

	/** Acts on the action; data is what goes with it (e.g. the tapped offer), or null. */
	public abstract void onAction(UiStateManager manager, WardrobeAction action, Object data);
}

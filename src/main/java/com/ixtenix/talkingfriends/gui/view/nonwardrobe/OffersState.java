package com.ixtenix.talkingfriends.gui.view.nonwardrobe;

import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

/**
 * The offer wall's state: entering lists the offers to the helper, a tapped offer is started, back
 * and close close the wall.
 */
public class OffersState extends UiState {

	private final OffersViewHelper helper;

	public OffersState(OffersViewHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onAction(UiStateManager manager, WardrobeAction action, Object data) {
		switch (action) {
		case FORWARD:
			Offers.setOfferListener(helper);
			helper.startUI();
			break;
		case OFFER_CLICK:
			if (data instanceof OfferProvider.Offer) {
				Offers.startOffer((OfferProvider.Offer) data);
			}
			break;
		case BACK:
		case CLOSE:
			helper.close();
			break;
		default:
			break;
		}
	}
}

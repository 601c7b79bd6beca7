/* Stand-in for the Bee7 game wall's offer click listener: told which offer was clicked, and from where. */
package com.cybeto.gamewall.interfaces;

import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

public interface OnOfferClickListener {

	void onOfferClick(AppOffer offer, AppOfferWithResult offerWithResult, boolean fromVideo,
			Publisher.AppOfferStartOrigin origin);
}

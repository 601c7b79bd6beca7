/* Stand-in for the NativeX SDK's currency listener, told when rewarded currency is redeemed. */
package com.nativex.monetization.listeners;

import com.nativex.monetization.communication.RedeemCurrencyData;

public interface CurrencyListenerV2 {

	void onRedeem(RedeemCurrencyData data);
}

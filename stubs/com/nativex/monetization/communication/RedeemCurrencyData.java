/* Stand-in for the NativeX SDK's redeemed currency record; the stand-in never redeems any. */
package com.nativex.monetization.communication;

public class RedeemCurrencyData {
}

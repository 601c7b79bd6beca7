/*
 * Stand-in for the NativeX (W3i) monetization SDK's entry point. There is no NativeX server: a
 * fetch reports NO_AD to its listener later on the main looper, no ad is ever ready, showing shows
 * nothing, and a session request reports later that no session was created.
 */
package com.nativex.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.CurrencyListenerV2;
import com.nativex.monetization.listeners.OnAdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.SessionListener;

public class MonetizationManager {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** Kept only so the registration works; no currency is ever redeemed. */
	private static CurrencyListenerV2 currencyListener;

	private MonetizationManager() {
	}

	public static void createSession(Activity activity, String appId, final SessionListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSessionCreated(false, null);
			}
		});
	}

	public static void release() {
	}

	public static void setCurrencyListener(CurrencyListenerV2 listener) {
		currencyListener = listener;
	}

	public static void fetchAd(Activity activity, final NativeXAdPlacement placement, final OnAdEventV2 listener) {
		System.out.println("NativeX fetchAd " + placement);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onEvent(AdEvent.NO_AD, null, "no ad for " + placement);
			}
		});
	}

	public static void fetchAd(Activity activity, final NativeXAdPlacement placement, final OnAdEvent listener) {
		System.out.println("NativeX fetchAd " + placement);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onEvent(AdEvent.NO_AD, "no ad for " + placement);
			}
		});
	}

	public static boolean isAdReady(NativeXAdPlacement placement) {
		return false;
	}

	public static void showAd(Activity activity, NativeXAdPlacement placement) {
	}

	public static void showAd(Activity activity, NativeXAdPlacement placement, OnAdEvent listener) {
	}
}

/*
 * Stand-in for the Unity engine's player view (the engine is not part of this repo). It draws a
 * plain background where the game would render, and prints each call the Java side makes to the
 * engine, so that a run shows what the engine was told.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public static Activity currentActivity;

	public UnityPlayer(ContextWrapper context) {
		super(context);
		if (context instanceof Activity) {
			currentActivity = (Activity) context;
		}
		setBackgroundColor(0xff1a237e);
	}

	public static void UnitySendMessage(String obj, String method, String msg) {
		System.out.println("UnitySendMessage " + obj + " " + method + " " + msg);
	}

	private void log(String what) {
		System.out.println("UnityPlayer " + what);
	}

	public void pause() {
		log("pause");
	}

	public void resume() {
		log("resume");
	}

	public void quit() {
		log("quit");
	}

	public void windowFocusChanged(boolean hasFocus) {
		log("windowFocusChanged " + hasFocus);
	}

	public void configurationChanged(Configuration configuration) {
		log("configurationChanged");
	}

	public boolean injectEvent(InputEvent event) {
		log("injectEvent " + event);
		return true;
	}
}

/*
 * Stand-in for the Bee7 game wall view: only the click debounce state that the game wall's views
 * share (a lock and the time of the last accepted or ignored click).
 */
package com.cybeto.gamewall;

public class GameWallView {

	public static final Object clickLock = new Object();

	public static long lastClickTime;

	private GameWallView() {
	}
}

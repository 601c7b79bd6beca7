package com.ixtenix.funnetworks.game;

/**
 * The store's game service: leaderboards with the player's scores.
 */
public interface GameCenter {

	public void submitScore(int leaderboardResId, long score, long bestScore);

	/** Answers the player's score on the leaderboard through the callback. */
	public void getScore(String leaderboardId, GameCenterCallback callback);

	/** Opens the leaderboard; true when the player must sign in first. */
	public boolean showLeaderboard(String leaderboardId);

	public interface GameCenterCallback {
		public void callback(Object value);
	}
}

package com.ixtenix.funnetworks.game;

/**
 * The game center of a store without one: scores go nowhere and no leaderboard opens.
 */
public class DummyGameCenter implements GameCenter {

	@Override
	public void submitScore(int leaderboardResId, long score, long bestScore) {
	}

	@Override
	public void getScore(String leaderboardId, GameCenterCallback callback) {
	}

	@Override
	public boolean showLeaderboard(String leaderboardId) {
		return false;
	}
}

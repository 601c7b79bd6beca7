/*
 * Stand-in for the Bee7 SDK's offers model: the kind of video prequalification the game wall
 * shows, and the global video settings, as it was made with.
 */
package com.cybeto.sdk.publisher.appoffer;

public class AppOffersModel {

	/** How offer videos are shown, and whether watching one gives a reward. */
	public enum VideoPrequalType {
		INLINE_REWARD, FULLSCREEN_REWARD
	}

	/** Settings for all offer videos. */
	public static class VideoPrequalGlobalConfig {

		private final int maxDailyRewardFreq;

		public VideoPrequalGlobalConfig(int maxDailyRewardFreq) {
			this.maxDailyRewardFreq = maxDailyRewardFreq;
		}

		public int getMaxDailyRewardFreq() {
			return maxDailyRewardFreq;
		}
	}

	private final VideoPrequalType videoPrequalType;
	private final VideoPrequalGlobalConfig videoPrequalGlobalConfig;

	public AppOffersModel(VideoPrequalType videoPrequalType, VideoPrequalGlobalConfig videoPrequalGlobalConfig) {
		this.videoPrequalType = videoPrequalType;
		this.videoPrequalGlobalConfig = videoPrequalGlobalConfig;
	}

	public VideoPrequalType getVideoPrequaificationlType() {
		return videoPrequalType;
	}

	public VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
		return videoPrequalGlobalConfig;
	}
}

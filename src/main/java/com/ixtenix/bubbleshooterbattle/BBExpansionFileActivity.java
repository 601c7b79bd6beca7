package com.ixtenix.bubbleshooterbattle;

import com.ixtenix.unity.expansionfiles.ExpansionFileActivity;

/**
 * The game's expansion-file screen: it makes sure the game data is there before the game starts.
 */
public class BBExpansionFileActivity extends ExpansionFileActivity {

	@Override
	public Class<?> getDowloaderServiceClass() {
		return BBDownloaderService.class;
	}

	@Override
	public Class<?> getMainActivity() {
		return BubbleBattleNativeActivity.class;
	}

	@Override
	public String getFlurryApiKey() {
		return getString(R.string.flurry_api_key);
	}
}

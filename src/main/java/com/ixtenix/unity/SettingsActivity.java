package com.ixtenix.unity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: notifications, and the debug settings of the ads, in the default
 * preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}

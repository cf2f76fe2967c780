/*
 * Shows a settings screen built from the preferences XML, which the preference framework saves to
 * the default shared preferences.
 */
package com.velrarel.ludomania;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the game settings of R.xml.preferences.
 */
public class ShowSettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

package com.valdanex.davranis;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the three preference screens that User.loadUser reads back.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(User.themeToApply(true));
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_user);
		addPreferencesFromResource(R.xml.pref_formation);
		addPreferencesFromResource(R.xml.pref_customization);
	}
}

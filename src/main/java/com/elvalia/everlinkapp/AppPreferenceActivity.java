package com.elvalia.everlinkapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the server for checkpoint updates and the client id, kept in the default
 * preferences.
 */
public class AppPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.app_preferences);
	}
}

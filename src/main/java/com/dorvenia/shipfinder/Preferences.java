/*
 * Inflates R.xml.preferences. The PreferenceActivity framework saves each change itself, so this
 * class holds no logic.
 */
package com.dorvenia.shipfinder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: map type, my location and stopped ships, kept in the default shared
 * preferences that PlaneFinderMain listens to.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}

package com.talsafen.offlinelib;

import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

/**
 * Settings screen for the offline data: OCR languages and where the data is kept. Subclasses wire
 * PREF_OCR and the summary of PREF_DATA_LOCATION.
 */
public class PMTOfflinePreferences extends PMTAppCompatPreferencesActivity {

	public static final String PREF_DATA_LOCATION = "PREF_DATA_LOCATION";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.offline_preferences);

		Preference ldp = findPreference(PREF_DATA_LOCATION);
		// As in PMTPreferences: the dialog gets the application so it can flag the move and close
		// and restart the connector around it.
		if (ldp instanceof LocationDialogPreferences)
			((LocationDialogPreferences) ldp).setApplication((PMTApplication) getApplication());
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}

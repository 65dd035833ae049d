/*
 * Adds handlers to the base offline settings screen. PREF_OCR opens the OCR data installer, and
 * PREF_DATA_LOCATION shows the current storage location as its summary. onChangeLocation runs the
 * shared change-location dialog and, on success, saves the new offline content path. On dismiss it
 * sets the list selection to match the location actually in effect.
 */
package com.talsafen.pmtappfree;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.offlinelib.LocationDialogPreferences;
import com.talsafen.offlinelib.PMTOfflinePreferences;
import com.talsafen.promtservicelib.DataLocationManager;

public class PMTOfflinePreferencesTRRU extends PMTOfflinePreferences {

	/**
	 * Key of the preference that opens the OCR data installer.
	 */
	static final String PREF_OCR = "PREF_OCR";
	static final String CAT_OCR = "CAT_OCR";

	// ---------------------------------------------------------------------
	@SuppressLint("NewApi")
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		
		// Each handler is attached only when its key exists in the loaded preference screen.
		if ( findPreference(PREF_OCR) != null ) {
			findPreference(PREF_OCR) .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					OcrContentManager.installOcrDataActivity(PMTOfflinePreferencesTRRU.this, false);
					return true;
				}
			});
		}
		
		if (findPreference("PREF_DATA_LOCATION") != null) {
			final LocationDialogPreferences ldp = (LocationDialogPreferences)findPreference("PREF_DATA_LOCATION"); 
			ldp.setSummary((DataLocationManager.getDataLocation(PMTOfflinePreferencesTRRU.this)== DataLocationManager.DataLocation.LocationExternal)?
					getResources().getString(R.string.copy_data_external):
						getResources().getString(R.string.copy_data_internal));
			findPreference("PREF_DATA_LOCATION").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Returning false stops the ListPreference from storing newValue
							// itself. The summary is re-read from DataLocationManager, so it
							// reflects the stored location rather than the value just picked.
							ldp.setSummary((DataLocationManager.getDataLocation(PMTOfflinePreferencesTRRU.this)== DataLocationManager.DataLocation.LocationExternal)?
									getResources().getString(R.string.copy_data_external):
										getResources().getString(R.string.copy_data_internal));
					return false;
				}
			});
		}

	}
	// ---------------------------------------------------------------------
	protected void onChangeLocation(DataLocationManager.DataLocation location) {

		final ListPreference lp = (ListPreference)findPreference("PREF_DATA_LOCATION");
		DataLocationManager.dialogChangeLocation(
				this,
				location,
				new DataLocationManager.IChangeLocationCB() {

					@Override
					public boolean onBeforeChangeLocation() {

						return true;
					}

					@Override
					public void onAfterChangeLocation(boolean isOk) {
						if ( !isOk )
							return;

						// Runs only when the change succeeded; the saved offline path is the new
						// data location path followed by /offline.
						OfflineDirectionsController.saveInstalledPath(PMTOfflinePreferencesTRRU.this, DataLocationManager.getDataLocationPath(PMTOfflinePreferencesTRRU.this) + "/offline");
					}
				}, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// An external location maps to index 1 and any other to 0. This runs on
						// every dismiss, so a cancelled or failed change shows the location still
						// in effect.
						lp.setValueIndex((DataLocationManager.getDataLocation(PMTOfflinePreferencesTRRU.this) == DataLocationManager.DataLocation.LocationExternal)? 1 : 0);	
					}
				}
			);
		}


}

/*
 * Offline-settings screen that adds OCR data management and data storage location handling to the
 * inherited preferences. The OCR entry opens OcrDataActivity for a result, and any result other
 * than cancel updates OCR packs on a background thread. The location entry shows whether data
 * lives in external or internal storage and refreshes that text on change without storing the
 * value. onChangeLocation moves data through a dialog, records the new offline path on success and
 * resets the list to the actual location when the dialog closes.
 */
package com.talsafen.pmtappfree;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.talsafen.content.engine.LanguagePackHelper;
import com.talsafen.content.engine.OfflineDirectionsController;
import com.talsafen.ocr.OcrDataActivity;
import com.talsafen.offlinelib.LocationDialogPreferences;
import com.talsafen.offlinelib.PMTOfflinePreferences;
import com.talsafen.promtservicelib.DataLocationManager;

public class PMTOfflinePreferencesONE extends PMTOfflinePreferences {
	/**
	 * Request code that ties onActivityResult back to the OCR screen.
	 */
	private static final int OCR_RESULT = 1288;
	static final String CAT_OCR = "CAT_OCR";
	static final String PREF_OCR = "PREF_OCR";

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (findPreference(PMTOfflinePreferencesONE.PREF_OCR) != null) {
			findPreference(PMTOfflinePreferencesONE.PREF_OCR).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					startActivityForResult(new Intent(PMTOfflinePreferencesONE.this, OcrDataActivity.class), OCR_RESULT);
					return true;
				}
			});
		}

		if (findPreference("PREF_DATA_LOCATION") != null) {
			// The preference with this key must be a LocationDialogPreferences, or the cast throws
			// ClassCastException.
			final LocationDialogPreferences ldp = (LocationDialogPreferences) findPreference("PREF_DATA_LOCATION");

			ldp.setSummary(DataLocationManager.getDataLocation(this) == DataLocationManager.DataLocation.LocationExternal ? PMTOfflinePreferencesONE.this.getResources().getString(R.string.copy_data_external)
					: PMTOfflinePreferencesONE.this.getResources().getString(
							R.string.copy_data_internal));

			findPreference("PREF_DATA_LOCATION").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object obj) {
					ldp.setSummary(DataLocationManager.getDataLocation(PMTOfflinePreferencesONE.this) == DataLocationManager.DataLocation.LocationExternal ? PMTOfflinePreferencesONE.this.getResources()
							.getString(R.string.copy_data_external)
							: PMTOfflinePreferencesONE.this.getResources().getString(R.string.copy_data_internal));
					// Returning false rejects the change, so the framework does not persist the
					// chosen value; only the summary is refreshed.
					return false;
				}
			});
		}

	}


	protected void onChangeLocation(DataLocationManager.DataLocation loc) {
		final ListPreference lp = (ListPreference) findPreference("PREF_DATA_LOCATION");
		DataLocationManager.dialogChangeLocation(this, loc, new DataLocationManager.IChangeLocationCB() {
			@Override
			public boolean onBeforeChangeLocation() {
				return true;
			}

			@Override
			public void onAfterChangeLocation(boolean success) {
				if (!success)
					return;

				// Runs only after a successful move: the offline install path becomes the new data
				// location path plus /offline.
				OfflineDirectionsController.saveInstalledPath(PMTOfflinePreferencesONE.this, DataLocationManager.getDataLocationPath(PMTOfflinePreferencesONE.this) + "/offline");
			}
		}, new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Index 1 is external and 0 internal. Setting it from the real location keeps the
				// list correct whether the move succeeded, failed or was cancelled.
				lp.setValueIndex(DataLocationManager.getDataLocation(PMTOfflinePreferencesONE.this) == DataLocationManager.DataLocation.LocationExternal ? 1 : 0);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == OCR_RESULT && resultCode != RESULT_CANCELED) { // после закрытия OCR
			// The OCR pack update runs on its own thread, off the UI thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					LanguagePackHelper.updateOcr(PMTOfflinePreferencesONE.this);
				}
			}).start();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}

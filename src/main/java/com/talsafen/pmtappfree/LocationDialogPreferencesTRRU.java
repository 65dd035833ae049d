/*
 * A data-location preference that accepts every storage location and does no work before or after
 * a location change. The dialog behaviour is left to LocationDialogPreferences.
 */
package com.talsafen.pmtappfree;

import android.content.Context;
import android.util.AttributeSet;

import com.talsafen.offlinelib.LocationDialogPreferences;
import com.talsafen.promtservicelib.DataLocationManager;

public class LocationDialogPreferencesTRRU extends LocationDialogPreferences {
	public LocationDialogPreferencesTRRU(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	// ----------------------------------------------------------------------
	@Override
	protected boolean checkAvailableLocation( DataLocationManager.DataLocation dl ) {
		// Returning true for every location means this class filters out no choice, whether or not
		// external storage is present.
		return true;
	}
	// ----------------------------------------------------------------------
	@Override
	protected void beforeChangeLocation() {

	}
	// ----------------------------------------------------------------------
	@Override
	protected void afterChangeLocation() {

	}
}

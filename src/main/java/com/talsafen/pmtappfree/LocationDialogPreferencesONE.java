/*
 * Location preference for this app that accepts every data location and does nothing before or
 * after a change, leaving the dialog itself to the inherited LocationDialogPreferences.
 */
package com.talsafen.pmtappfree;

import android.content.Context;
import android.util.AttributeSet;

import com.talsafen.offlinelib.LocationDialogPreferences;
import com.talsafen.promtservicelib.DataLocationManager;

public class LocationDialogPreferencesONE extends LocationDialogPreferences {

	public LocationDialogPreferencesONE(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean checkAvailableLocation(DataLocationManager.DataLocation loc) {
		return true;
	}

	@Override
	protected void beforeChangeLocation() {
	}

	@Override
	protected void afterChangeLocation() {
	}

}

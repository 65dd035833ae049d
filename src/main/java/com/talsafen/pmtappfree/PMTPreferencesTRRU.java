/*
 * Plugs this app's clipboard translator into the base start and stop hooks and mirrors the
 * PREF_SAVINGS_TRAFFIC checkbox into getPreferences(). onCreate loads the stored value into the
 * checkbox and registers this class as its change listener. onPreferenceChange writes the new
 * value before deferring to the base handler.
 */
package com.talsafen.pmtappfree;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.talsafen.offlinelib.PMTPreferences;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorTRRU;
import com.talsafen.services.InterceptClipboardServiceTRRU;

public class PMTPreferencesTRRU  extends PMTPreferences {
	@Override
	protected void StartClipboardService() {
		InterceptClipboardServiceTRRU.start(this, getClipboardTranslator());
	}
	@Override
	protected void StopClipboardService() {
		InterceptClipboardServiceTRRU.stop(this);
	}
	@Override
	protected ClipboardTranslator getClipboardTranslator() { return new ClipboardTranslatorTRRU(); }
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Preference trafficSavings = findPreference("PREF_SAVINGS_TRAFFIC");
		if ( trafficSavings != null ) {
			((CheckBoxPreference)trafficSavings).setChecked(getPreferences().getBoolean("PREF_SAVINGS_TRAFFIC",false));
		}

		findPreference("PREF_SAVINGS_TRAFFIC").setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {

			boolean isSavingTraffic;
			// The key is compared ignoring case. commit() writes synchronously, so the value is
			// stored before super.onPreferenceChange runs, and the base result decides whether the
			// checkbox takes the change. A non-Boolean newValue throws, which the catch drops, and
			// the base handler is still called.
			if (preference.getKey().equalsIgnoreCase("PREF_SAVINGS_TRAFFIC")) {
				isSavingTraffic = ((Boolean)newValue).booleanValue();
				getPreferences().edit().putBoolean("PREF_SAVINGS_TRAFFIC", isSavingTraffic).commit();
			} 
		} catch (Exception e) {

		}
		return super.onPreferenceChange(preference, newValue);
	}
	
}

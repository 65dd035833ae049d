package com.talsafen.offlinelib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.Policy;

/**
 * Licence policy of the app. It allows access only after the licence server has answered
 * LICENSED. The last answer is kept in preferences, obfuscated with the device-bound obfuscator,
 * so a later start can skip the network check; a value that fails to unobfuscate counts as no
 * answer.
 */
public class PMTLicensePolicy implements Policy {

	private static final int LICENSED = 0x0100;
	private static final int RETRY = 0x0123;

	private static final String PREFS_FILE = "com.talsafen.offlinelib.PMTLicensePolicy";
	private static final String PREF_LAST_RESPONSE = "lastResponse";

	private final SharedPreferences mPreferences;
	private final s2.a_2 mObfuscator;
	private int mLastResponse;

	public PMTLicensePolicy(Context context, s2.a_2 obfuscator) {
		mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		mObfuscator = obfuscator;
		mLastResponse = Integer.parseInt(getString(PREF_LAST_RESPONSE, Integer.toString(RETRY)));
	}

	/**
	 * Stores the licence server's answer (LICENSED, NOT_LICENSED or RETRY).
	 */
	public void processServerResponse(int response) {
		mLastResponse = response;
		mPreferences.edit().putString(PREF_LAST_RESPONSE,
				mObfuscator.obfuscate(Integer.toString(response), PREF_LAST_RESPONSE)).commit();
	}

	@Override
	public boolean allowAccess() {
		return mLastResponse == LICENSED;
	}

	private String getString(String key, String defValue) {
		String value = mPreferences.getString(key, null);
		if (value == null)
			return defValue;
		try {
			return mObfuscator.unobfuscate(value, key);
		} catch (Exception e) {
			// Tampered or from another device.
			return defValue;
		}
	}
}

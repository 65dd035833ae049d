/*
 * Final tutorial step that overrides startOfflinePreferences so it opens PMTOfflinePreferencesONE
 * from the hosting activity.
 */
package com.talsafen.pmtappfree.tutorial;

import android.content.Intent;

import com.talsafen.offlinelib.tutorial.TutorialStep_7;
import com.talsafen.pmtappfree.PMTOfflinePreferencesONE;

public class TutorialStep_7ONE extends TutorialStep_7 {

	public static TutorialStep_7ONE newInstance() {
		TutorialStep_7ONE fragmentFirst = new TutorialStep_7ONE();
		return fragmentFirst;
	}

	@Override
	protected void startOfflinePreferences() {
		Intent i = new Intent(getActivity(), PMTOfflinePreferencesONE.class);
		// getActivity() returns null once the fragment is detached, so this must run while
		// attached.
		getActivity().startActivity(i);
	}
}

/*
 * Supplies the tutorial steps for this app's TutorialActivity by filling _arrFragments with the
 * license step, library steps one to six and a local seventh step.
 */
package com.talsafen.pmtappfree.tutorial;

import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.offlinelib.tutorial.TutorialBaseStep;
import com.talsafen.offlinelib.tutorial.TutorialStep_1;
import com.talsafen.offlinelib.tutorial.TutorialStep_2;
import com.talsafen.offlinelib.tutorial.TutorialStep_3;
import com.talsafen.offlinelib.tutorial.TutorialStep_4;
import com.talsafen.offlinelib.tutorial.TutorialStep_5;
import com.talsafen.offlinelib.tutorial.TutorialStep_6;
import com.talsafen.offlinelib.tutorial.TutorialStep_7;
import com.talsafen.offlinelib.tutorial.TutorialStep_license;

public class TutorialActivityONE extends TutorialActivity {

	/**
	 * Initialize all tutorial steps here.
	 */
	@Override
	protected void initFragments() {
		// The last entry is TutorialStep_7ONE rather than the library TutorialStep_7, so the final
		// step opens PMTOfflinePreferencesONE.
		_arrFragments = new TutorialBaseStep[] {
				TutorialStep_license.newInstance(),
				TutorialStep_1.newInstance(), TutorialStep_2.newInstance(),
				TutorialStep_3.newInstance(), TutorialStep_4.newInstance(),
				TutorialStep_5.newInstance(), TutorialStep_6.newInstance(),
				TutorialStep_7ONE.newInstance() };
	}
}

package com.talsafen.pmtappfree;

import android.content.Intent;

import com.talsafen.offlinelib.BaseLicenseActivity;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.pmtappfree.tutorial.TutorialActivityONE;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorONE;

/**
 * Main screen of this version: the licence-gated translator with its drawer. It opens this
 * version's settings, offline settings, tutorial and clipboard translator.
 */
public class TRRUActivity extends BaseLicenseActivity {

	/**
	 * Set by testers to keep ads off.
	 */
	public static boolean QA_DisableAd = false;

	@Override
	protected boolean needLoginPane() {
		return true;
	}

	@Override
	protected void onStartPreferences() {
		startActivityForResult(new Intent(this, PMTPreferencesONE.class), START_PREFERENCE_REQUEST_CODE);
	}

	@Override
	protected void onStartOfflineDlg() {
		startActivityForResult(new Intent(this, PMTOfflinePreferencesONE.class), START_PREFERENCE_REQUEST_CODE);
	}

	@Override
	protected void startTutorial() {
		if (TutorialActivity.isNeedTutorial(this)) {
			startActivityForResult(new Intent(this, TutorialActivityONE.class), TutorialActivity.TUTORIAL_CHECK_PERMISSION);
		}
	}

	@Override
	public ClipboardTranslator createClipboardTranslator() {
		return new ClipboardTranslatorONE();
	}

	/**
	 * Ad hooks; this version shows no ads.
	 */
	public void createAd() {
	}

	public void destroyAd() {
	}

	public void destroyOfflineAd() {
	}
}

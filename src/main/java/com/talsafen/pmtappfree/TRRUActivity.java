package com.talsafen.pmtappfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.ads.AdMobLoader;

import com.talsafen.offlinelib.BaseLicenseActivity;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.pmtappfree.tutorial.TutorialActivityONE;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.push.PromtPush;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorONE;
import com.talsafen.services.InterceptClipboardServiceONE;

/**
 * Main screen of this version: the licence-gated translator with its drawer. It opens this
 * version's settings, offline settings, tutorial and clipboard translator.
 */
public class TRRUActivity extends BaseLicenseActivity {

	/**
	 * Set by testers to keep ads off.
	 */
	public static boolean QA_DisableAd = false;

	/**
	 * Set once the licence check allows the app; the clipboard service starts only behind it.
	 */
	private boolean licensed = false;

	/**
	 * On every start past the licence check, push handling is set up once the agreement is
	 * stored, as the tutorial's licence page does when it is accepted.
	 */
	@Override
	public void licenseAllow(Bundle savedInstanceState) {
		licensed = true;
		// A live check answers after the first onResume.
		InterceptClipboardServiceONE.start(this, createClipboardTranslator());
		if (prefsUser.getBoolean("PREF_LICENSE", false))
			PromtPush.initialize(getApplicationContext());
		super.licenseAllow(savedInstanceState);
	}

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
	 * The AdMob banner under the page, in adOnlineParent; null until consent allows ads, and never
	 * built for a subscriber or while QA_DisableAd is set.
	 */
	private AdMobLoader adMobLoader;

	@Override
	protected void initializeMobileAdsSdk() {
		if (adMobLoader != null || PromtPassportUtils.isSubscribed(this) || QA_DisableAd)
			return;
		createAd();
		showAd();
	}

	/**
	 * Without the page's views (still behind the licence gate) the loader builds its banner on
	 * the first showAd.
	 */
	public void createAd() {
		if (isMWMode())
			return;
		adMobLoader = new AdMobLoader(this, R.id.adOnlineParent, null);
		adMobLoader.resumeAd();
	}

	@Override
	public void showAd() {
		if (PromtPassportUtils.isSubscribed(this) || QA_DisableAd)
			return;
		ViewGroup groupAdv = findViewById(R.id.adLayout);
		if (groupAdv != null)
			groupAdv.setVisibility(View.VISIBLE);
		if (adMobLoader != null)
			adMobLoader.resumeAd();
	}

	@Override
	public void hideAd() {
		ViewGroup groupAdv = findViewById(R.id.adLayout);
		if (groupAdv != null)
			groupAdv.setVisibility(View.GONE);
		if (adMobLoader != null)
			adMobLoader.pauseAd();
	}

	public void destroyAd() {
		if (adMobLoader != null)
			adMobLoader.destroyAd();
		adMobLoader = null;
		ViewGroup parent = findViewById(R.id.adOnlineParent);
		if (parent != null)
			parent.removeAllViews();
	}

	public void destroyOfflineAd() {
	}

	@Override
	protected void onPause() {
		if (adMobLoader != null)
			adMobLoader.pauseAd();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// As the other version's main screen does; start itself checks the setting, so a box
		// ticked in the tutorial or the settings takes effect when this screen shows again.
		if (licensed)
			InterceptClipboardServiceONE.start(this, createClipboardTranslator());
		if (adMobLoader != null)
			adMobLoader.resumeAd();
	}

	@Override
	protected void onDestroy() {
		destroyAd();
		super.onDestroy();
	}
}

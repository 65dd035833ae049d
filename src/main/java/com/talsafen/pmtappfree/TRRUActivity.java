package com.talsafen.pmtappfree;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.talsafen.ads.AdMobLoader;

import com.talsafen.offlinelib.BaseLicenseActivity;
import com.talsafen.offlinelib.tutorial.TutorialActivity;
import com.talsafen.pmtappfree.tutorial.TutorialActivityONE;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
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
		if (adMobLoader != null)
			adMobLoader.resumeAd();
	}

	@Override
	protected void onDestroy() {
		destroyAd();
		super.onDestroy();
	}
}

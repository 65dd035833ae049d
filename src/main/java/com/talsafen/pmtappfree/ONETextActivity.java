/*
 * Text-entry activity that hands entered text to the main translation screen and runs the
 * clipboard interception service with this app's clipboard translator.
 */
package com.talsafen.pmtappfree;

import android.content.Intent;

import com.talsafen.offlinelib.TextActivityBase;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorONE;
import com.talsafen.services.InterceptClipboardServiceONE;

public class ONETextActivity extends TextActivityBase {
	ClipboardTranslator _ct = null;

	@Override
	protected void runApplication(String text) {
		// Sent as a plain-text share with the TRANSLATE extra set to 1. This activity then
		// finishes so it is not left on the back stack.
		Intent intent = new Intent(this, TRRUActivity.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).setType("text/plain");
		intent.putExtra("com.talsafen.offline.extra.TRANSLATE", 1);
		startActivity(intent);
		finish();
	}

	@Override
	protected void startClipboardService() {
		InterceptClipboardServiceONE.start(this, getClipboardTranslator());
	}

	@Override
	protected void stopClipboardService() {
		InterceptClipboardServiceONE.stop(this);
	}

	@Override
	public ClipboardTranslator getClipboardTranslator() {
		if (_ct == null)
			_ct = new ClipboardTranslatorONE();
		return _ct;
	}
}

/*
 * Creates one ClipboardTranslatorTRRU per activity instance on first use and passes it to the
 * clipboard interception service when that service starts. Submitted text goes to TRRUActivity as
 * a plain-text ACTION_SEND intent with the TRANSLATE extra set, and then this screen finishes.
 */
package com.talsafen.pmtappfree;

import android.content.Intent;

import com.talsafen.offlinelib.TextActivityBase;
import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorTRRU;
import com.talsafen.services.InterceptClipboardServiceTRRU;

public class TRRUTextActivity extends TextActivityBase {
	// ----------------------------------------------------------------------
	ClipboardTranslator _ct = null;
	@Override
	protected ClipboardTranslator getClipboardTranslator() { 
		// Built on first call and reused, so repeated service starts from this activity get the
		// same translator object.
		if ( _ct == null )
			_ct = new ClipboardTranslatorTRRU();
		return _ct; 
	}
	// ----------------------------------------------------------------------
	@Override
	protected void runApplication(final String newText)
	{
		Intent i = new Intent(this, TRRUActivity.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, newText).setType("text/plain");
		i.putExtra("com.talsafen.offline.extra.TRANSLATE",1);

		this.startActivity(i);
		// finish() after startActivity removes this screen from the back stack, so Back from the
		// translator does not return here.
		finish();
	}
	// ----------------------------------------------------------------------
	@Override
	protected void	startClipboardService( ) {
		InterceptClipboardServiceTRRU.start(this, getClipboardTranslator());
	}
	// ----------------------------------------------------------------------
	@Override
	protected void	stopClipboardService( ) {
		InterceptClipboardServiceTRRU.stop(this);
	}
}

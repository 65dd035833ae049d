/*
 * Forwards the submitted text to FIFAActivity as a plain-text ACTION_SEND intent with the
 * TRANSLATE extra set, then finishes itself.
 */
package com.talsafen.pmtappfree;

import android.content.Intent;

public class FIFATextActivity extends TRRUTextActivity 
{	
	// -------------------------------------------------------
	@Override
	protected void runApplication(final String  newText)
	{
 		Intent i = new Intent(this, FIFAActivity.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, newText).setType("text/plain");
        i.putExtra("com.talsafen.offline.extra.TRANSLATE",1);
        this.startActivity(i);
        finish();
	}
}

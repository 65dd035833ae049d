/*
 * Offline flavour of the text activity: it lazily creates one ClipboardTranslatorOffline, starts
 * and stops InterceptClipboardServiceOffline with it, and passes selected text to the package's
 * launch activity.
 */
package com.talsafen.offlinelib;

import android.content.Intent;

import com.talsafen.services.ClipboardTranslator;
import com.talsafen.services.ClipboardTranslatorOffline;
import com.talsafen.services.InterceptClipboardServiceOffline;

public class TextActivityOffline extends TextActivityBase{
	
	ClipboardTranslator _ct = null;
	protected ClipboardTranslator getClipboardTranslator()
	{
		if (_ct==null)
			_ct = new ClipboardTranslatorOffline(); 
		return _ct;
	}
	
	/**
	 * Adds the text as a plain-text SEND extra with the TRANSLATE flag set to 1, starts the launch
	 * activity, then closes this one.
	 */
	protected void runApplication(String text)
	{
		String packageName = getPackageName();

    	Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
        i.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).setType("text/plain");
        i.putExtra("com.talsafen.offline.extra.TRANSLATE", 1);
        startActivity(i);
        finish();
    	
	}
	
	protected void startClipboardService()
	{
		InterceptClipboardServiceOffline.start(this, getClipboardTranslator());
	}
	protected void stopClipboardService()
	{
		InterceptClipboardServiceOffline.stop(this);
	}
}

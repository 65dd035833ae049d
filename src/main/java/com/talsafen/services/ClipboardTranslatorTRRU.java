/*
 * Clipboard translator variant that reports itself as online and gets its translations through a
 * TranslateRuConnector built from the given context.
 */
package com.talsafen.services;

import android.content.Context;

import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.TranslateRuConnector;

public class ClipboardTranslatorTRRU extends ClipboardTranslator
{
  @Override
  public boolean isOffline()
  {
    return false;
  }

  @Override
  public IPromtConnector createConnector(Context context)
  {
    return new TranslateRuConnector(context, "PMTAndroid", "YOUR_TRANSLATE_RU_APP_KEY");
  }
}

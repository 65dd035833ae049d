/*
 * Static helpers start and stop this variant's clipboard-interception service. start stores the
 * caller's translator first and launches the service only if isSupport and checkSettings both
 * pass. If no translator was set, onCreate falls back to ClipboardTranslatorTRRU.
 */
package com.talsafen.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

public class InterceptClipboardServiceTRRU extends InterceptClipboardService
{
  /**  Start service interface */
  public static void start(Context context, InterceptClipboardService.SvcTranslate translator) {
    log("start");
    try {
      // The translator is stored even when the service does not start, so a later onCreate reuses
      // it rather than the default.
      setTranslator(translator);

      if (isSupport() && checkSettings(context)) {
        Intent serviceStartIntent = new Intent(context, InterceptClipboardServiceTRRU.class);
        context.startService(serviceStartIntent);
      }
    } catch (Exception e) {
      // Failures are only logged, so callers get no error signal.
      log(e);
    }
  }

  /** Stop service interface */
  public static void stop(Context context) {
    log("stop");
    try {
      Intent serviceStartIntent = new Intent(context, InterceptClipboardServiceTRRU.class);
      context.stopService(serviceStartIntent);
    } catch (Exception e) {
      log(e);
    }
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreate() {
    super.onCreate();

    if (getTranslator() == null) {
        setTranslator(new ClipboardTranslatorTRRU());
    }
  }

}

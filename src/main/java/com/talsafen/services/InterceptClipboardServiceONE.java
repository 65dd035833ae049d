/*
 * Starts and stops the service under its own class, so the system runs this subclass, and on
 * creation installs an online translator if none has been set. The translator slot is the static
 * one in the base class, so a translator passed here is also used by any other subclass.
 */
package com.talsafen.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

public class InterceptClipboardServiceONE extends InterceptClipboardService {

    public static void start(Context context, SvcTranslate a_translator) {
        log("start");
        Context ctx = null;
        try {
            setTranslator(a_translator);
            ctx = context;

            if (isSupport() && checkSettings(ctx)) {
                Intent intent = new Intent(ctx, InterceptClipboardServiceONE.class);
                ctx.startService(intent);
            }
        } catch (Exception e) {
            log(e);
        }
    }

    public static void stop(Context context) {
        log("stop");
        Context ctx = null;
        try {
            ctx = context;

            Intent intent = new Intent(ctx, InterceptClipboardServiceONE.class);
            ctx.stopService(intent);
        } catch (Exception e) {
            log(e);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs after super.onCreate has begun watching the clipboard, and fills the slot only when
        // it is empty.
        if (getTranslator() == null) {
            setTranslator(new ClipboardTranslatorONE());
        }
    }
}

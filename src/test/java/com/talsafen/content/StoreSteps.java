package com.talsafen.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.content.services.ContentInstallerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Steps the store's tests share: bounded waits on the main looper, the confirm dialog, broadcasts. */
public final class StoreSteps {
    private StoreSteps() {
    }

    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The positive button of the store's confirmation dialog. */
    public static void confirm() throws Exception {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDialog.reset();
        ShadowLooper.idleMainLooper();
    }

    /** The broadcasts sent so far; the installer's thread may still be adding to them. */
    public static List<Intent> sent(Application app) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        synchronized (all) {
            return new ArrayList<>(all);
        }
    }

    /** How many runs the installer has finished (LanguagePackHelper.finishInstalling's broadcast). */
    public static int installed(Application app) {
        int n = 0;
        for (Intent i : sent(app))
            if (ContentInstallerService.ACTION_INSTALLED.equals(i.getAction()))
                n++;
        return n;
    }
}

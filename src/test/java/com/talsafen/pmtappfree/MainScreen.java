package com.talsafen.pmtappfree;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talsafen.offlinelib.tutorial.TutorialActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * For the tests: starts the launcher activity as a user does (the launch intent of the package)
 * and runs the main looper for bounded times while the app's background work finishes.
 */
public final class MainScreen {

    private MainScreen() {
    }

    /** The launcher activity, created from the package's launch intent and not yet started. */
    public static ActivityController<TRRUActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(TRRUActivity.class, launch);
    }

    /**
     * Behind the licence gate: a user who finished the first-run tutorial and accepted its licence
     * agreement (the preferences the tutorial stores) starts the app, and the activity gets
     * licenseAllow(null) as BaseLicenseActivity calls it after a licensed answer.
     */
    public static TRRUActivity startBehindGate() {
        Application app = RuntimeEnvironment.getApplication();
        TutorialActivity.setTutorialShown(app);
        app.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_LICENSE", true).commit();
        ActivityController<TRRUActivity> controller = launch().create();
        controller.get().licenseAllow(null);
        controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    /** The user's language pair set to English to Russian, as the translator keeps it; not yet committed. */
    public static SharedPreferences.Editor englishToRussian() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit()
                .putInt("PREF_IN_LANG", 1).putInt("PREF_OUT_LANG", 2);
    }

    /** Runs the main looper in 50 ms steps until the condition holds; fails after the given seconds. */
    public static void waitFor(String what, BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the main looper for the given milliseconds of its clock. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}

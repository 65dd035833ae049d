/*
 * Boots the app under Robolectric with native graphics and saves a picture of what it shows. It
 * starts a LocalServer, writes the server's base URL into a config under external storage, and
 * only then launches the package's launcher activity through its full start-up. It idles the main
 * looper, then draws the activity window and any showing dialog onto one 480x800 bitmap. It prints
 * the visible, non-empty texts of both view trees and writes the bitmap as a PNG. `draw` and
 * `print` walk the same trees, and the dialog is drawn last so it lies over the screen.
 */
package com.talsafen.pmtappfree;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric, its host: the local stand-in server, then the Application and the
 * MAIN/LAUNCHER activity from the manifest. It lets the app run, writes a PNG of the screen to
 * target/screen.png and prints the texts shown. Run (README):
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LocalServer server = new LocalServer();
        server.start(0);
        // The config has to exist before the activity is built on the next lines, and it must
        // carry the URL of the server that is already running.
        LocalServer.writeConfig(Environment.getExternalStorageDirectory(), server.getBaseUrl());

        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's MAIN/LAUNCHER entry. Without one it is null, and
        // the next line throws NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // returning it.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Runs the main-thread tasks that fall due within 3 seconds of looper time, so posted work
        // such as a dialog exists before the screen is read.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        View screen = activity.getWindow().getDecorView();
        // This is the most recently created dialog, or null if none was created; whether it still
        // shows is checked below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int w = 480, h = 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas, w, h);
        System.out.println("Screen: " + activity.getClass().getName());
        print(screen);
        if (dialog != null && dialog.isShowing()) {
            View dv = dialog.getWindow().getDecorView();
            // The dialog gets 40 px less width and at most half the height, and `draw` centres it.
            // For example, a 440x300 dialog lands at offset (20, 250).
            draw(dv, canvas, w - 40, h / 2);
            System.out.println("Dialog:");
            print(dv);
        }
        // The path is relative to the working directory; FileOutputStream throws if target/ does
        // not exist there.
        File out = new File(System.getProperty("user.dir"), "target/screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Picture: " + out);
        // The server is stopped only if every earlier step succeeded.
        server.stop();
    }

    /**
     * Measures the view at exactly w wide and at most h high, then lays it out at the origin with
     * that size. It shifts the canvas so the view sits centred: a 480x800 screen gets offset (0,
     * 0). save/restore keeps the shift from carrying over to the next draw on the same canvas.
     */
    private static void draw(View v, Canvas canvas, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        canvas.save();
        canvas.translate((canvas.getWidth() - v.getMeasuredWidth()) / 2f, (canvas.getHeight() - v.getMeasuredHeight()) / 2f);
        v.draw(canvas);
        canvas.restore();
    }

    /**
     * Walks the tree depth-first, parents before children. Any view that is INVISIBLE or GONE
     * hides its whole subtree. Buttons are TextViews, so their labels print too, and empty texts
     * are skipped.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}

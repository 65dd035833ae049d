/*
 * Returns the default display's current size in pixels, taken through the window manager, from one
 * static helper.
 */
package com.talsafen.ocr;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class FocusBoxUtils {

    /**
     * Size of the screen in pixels, in the current orientation.
     */
    public static Point getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenResolution = new Point();
        // getSize fills the given Point in place, with x as the width and y as the height in the
        // current rotation.
        display.getSize(screenResolution);
        return screenResolution;
    }
}

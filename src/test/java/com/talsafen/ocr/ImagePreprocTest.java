/*
 * Checks ImagePreproc's pixel-level steps under Robolectric. Rotate and crop are traced through a
 * single marked pixel. process_o1 must turn grey print on a tinted page into a black-on-white
 * image of the same size.
 */
package com.talsafen.ocr;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image steps before recognition, on OpenCV's host build. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreprocTest {

    @Test
    public void turnsAndCropsByPixels() {
        // A 40×20 white image with one red pixel at (1, 2) lets every geometric step be traced to
        // a single coordinate.
        Bitmap in = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        in.eraseColor(Color.WHITE);
        in.setPixel(1, 2, Color.RED);

        Bitmap turned = ImagePreproc.rotate(in, 90); // clockwise: (x, y) -> (h - 1 - y, x)
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        // Rotating by 90 swaps width and height, and the red pixel lands at (20 - 1 - 2, 1) = (17,
        // 1).
        assertEquals(Color.RED, turned.getPixel(17, 1));
        // Rotating by 270 after 90 must bring the pixel back to where it started.
        Bitmap back = ImagePreproc.rotate(turned, 270);
        assertEquals(Color.RED, back.getPixel(1, 2));
        // At 180 the pixel maps to (40 - 1 - 1, 20 - 1 - 2) = (38, 17).
        assertEquals(Color.RED, ImagePreproc.rotate(in, 180).getPixel(38, 17));

        // The Rect is x, y, width, height, so the 5×3 crop starts on the red pixel. Its far corner
        // (4, 2) comes from (5, 4), which is white.
        Bitmap crop = ImagePreproc.crop(in, new org.opencv.core.Rect(1, 2, 5, 3));
        assertEquals(5, crop.getWidth());
        assertEquals(3, crop.getHeight());
        assertEquals(Color.RED, crop.getPixel(0, 0));
        assertEquals(Color.WHITE, crop.getPixel(4, 2));
    }

    @Test
    public void recognitionInputIsDarkTextOnWhite() {
        // grey print on a tinted page
        Bitmap in = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        in.eraseColor(Color.rgb(200, 210, 170));
        for (int x = 40; x < 80; x++)
            for (int y = 20; y < 40; y++)
                in.setPixel(x, y, Color.rgb(70, 60, 80));

        // The arguments 35 and 10.0 are passed as they stand; only the output's size and colours
        // are checked.
        Bitmap out = ImagePreproc.process_o1(in, 35, 10.0);
        assertEquals(120, out.getWidth());
        assertEquals(60, out.getHeight());
        // The print covers x 40–79 and y 20–39. The checks shrink that block by two pixels for
        // black and widen it by two for white, so a two-pixel band on each side of every edge goes
        // unchecked.
        for (int x = 0; x < 120; x++)
            for (int y = 0; y < 60; y++) {
                int p = out.getPixel(x, y);
                // the print black, the page white; only the print's blurred edge may be between
                if (x >= 42 && x < 78 && y >= 22 && y < 38)
                    assertEquals("(" + x + "," + y + ")", Color.BLACK, p);
                else if (x < 38 || x >= 82 || y < 18 || y >= 42)
                    assertEquals("(" + x + "," + y + ")", Color.WHITE, p);
            }
    }
}

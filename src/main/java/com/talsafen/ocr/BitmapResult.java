/*
 * Bundles an image result with a second bitmap and a rectangle. The image is carried either as a
 * Bitmap or as a file path, and each constructor fills one of bmpImage and pathBmp and sets the
 * other to null.
 */
package com.talsafen.ocr;

import android.graphics.Bitmap;
import android.graphics.Rect;

//============================================================================================
// BitmapResult
class BitmapResult
    {
    Bitmap bmpImage;                              // image
    Bitmap bmpBox;
    Rect rcBox;                                   // box coordinates
    String pathBmp;

    public BitmapResult (Bitmap bmpImage, Bitmap bmpBox, Rect rcBox)
        {
        this.bmpBox = bmpBox;
        this.bmpImage = bmpImage;
        this.rcBox = rcBox;

        pathBmp = null;
        }

    public BitmapResult (String pathBmp, Bitmap bmpBox, Rect rcBox)
        {
        this.bmpBox = bmpBox;
        this.bmpImage = null;
        this.rcBox = rcBox;
        this.pathBmp = pathBmp;
        }
    }

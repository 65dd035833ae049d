package com.talsafen.ocr;

import android.app.Activity;

/**
 * What TesseractTask needs: the tessdata folder, the image file and the language to recognize,
 * and the task that gets the text on the parent activity's UI thread.
 */
public class TesseractParams {

    /**
     * Runs on the UI thread after SetText has handed it the recognized text.
     */
    public static abstract class AfterTask implements Runnable {
        protected String Text;

        public void SetText(String text) {
            Text = text;
        }
    }

    public String TessdataPath;
    public String ImagePath;
    public String LangPrefix;
    public Activity ParentActivity;
    public AfterTask TaskAfter;
}

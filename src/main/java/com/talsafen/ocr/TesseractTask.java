/*
 * Runnable that runs the native recognizer on an image file with the given tessdata path and
 * language, stores the text in TaskAfter and posts TaskAfter to the parent activity's UI thread.
 */
package com.talsafen.ocr;

public class TesseractTask implements Runnable {

    private TesseractParams OcrParams;

    public TesseractTask(TesseractParams params) {
        OcrParams = params;
    }

    @Override
    public void run() {

        String res = RecognizeImage(
                OcrParams.TessdataPath,
                OcrParams.ImagePath,
                OcrParams.LangPrefix
        );

        OcrParams.TaskAfter.SetText(res);
        OcrParams.ParentActivity.runOnUiThread(OcrParams.TaskAfter);
    }

    static {
        // Loads the library that both native methods bind to.
        System.loadLibrary("tesseract");
    }

    public static native void NativeSetTempFolder(String TempFolder);

    public static native String RecognizeImage(
            String TessdataPath,
            String ImagePath,
            String Lang
    );
}

package com.talsafen.ocr;

import android.content.Context;

import com.talsafen.ocr.content.OcrContentManager;

import java.io.File;

/**
 * Where tesseract finds its data: the OCR folder of the data location, which holds tessdata/ with
 * the installed *.traineddata files.
 */
public class TessDataManager {

    private static String tesseractFolder = null;

    /**
     * Looks the OCR folder up for the current data location and makes sure its tessdata/ exists.
     */
    public static void initTessTrainedData(Context context) {
        tesseractFolder = OcrContentManager.getOcrDir(context);
        File tessdata = new File(OcrContentManager.getTessDataDir(context));
        if (!tessdata.exists()) {
            tessdata.mkdirs();
        }
    }

    /**
     * The parent folder of tessdata/, as set by initTessTrainedData.
     */
    public static String getTesseractFolder() {
        return tesseractFolder;
    }
}

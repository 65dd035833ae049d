/*
 * Wraps the Tesseract Android API to recognize text in a bitmap. detectTextWithRanges sets up an
 * API instance for the requested language, runs recognition, then walks the result iterator once
 * per level (symbol, word, line, block, paragraph) into ResultRange arrays of text, confidence and
 * bounding box. The API reports progress back to this object, which forwards throttled updates to
 * the caller's notifier. It aborts recognition once stop() has set the volatile _isStop flag from
 * another thread. Each run creates its own native API instance and ends it before returning.
 */
package com.talsafen.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.ArrayList;

public class TessEngine implements TessBaseAPI.ProgressNotifier {

    /**
     * Outcome of a run: Cancel when stop() was requested, NotFound when the word array is empty,
     * and OK otherwise; Error is never assigned in this class.
     */
    enum OcrResStatus {
        OK,
        Error,
        Cancel,
        NotFound
    }

    /**
     * One recognized element at a given iterator level; the constructor leaves extra null.
     */
    class ResultRange {
        String text;
        float conf;
        Rect rc;
        Object extra;
        ResultRange(String text, float conf, Rect rc) {
            this.text = text;
            this.conf = conf;
            this.rc = rc;
        }
    }

    /**
     * Non-static inner class, so each result holds a reference to the TessEngine that produced it.
     */
    class OcrResults {
        ResultRange[] arrSymbols; // all individual symbols
        ResultRange[] arrWords;   // all individual words
        ResultRange[] arrLines;   // all individual text lines
        ResultRange[] arrBlock;   // text block
        ResultRange[] arrPara;    // paragraph
        String text; // recognized text
        OcrResStatus status;
    }

    /**
     * Last forwarded progress percentage, kept across runs of the same instance.
     */
    int _progress = 0;

    static final String TAG = "DBG_" + TessEngine.class.getName();
    private Context context = null;
    private volatile boolean _isStop = false;
    /**
     * Set only while detectTextWithRanges runs, so the progress callback can stop that run; null
     * at other times.
     */
    TessBaseAPI tessBaseAPI = null;
    TessBaseAPI.ProgressNotifier _progressNotifier = null;

    private TessEngine(Context context) {
        this.context = context;
    }

    public static TessEngine Generate(Context context) {
        return new TessEngine(context);
    }

    /**
     * Uses fixed Russian trained data and a local API instance that shadows the field, so stop()
     * and progress forwarding never reach this run.
     */
    public String detectText(Bitmap bitmap) {

        Log.d(TAG, "Initialization of TessBaseApi");
        TessDataManager.initTessTrainedData(context);
        TessBaseAPI tessBaseAPI = new TessBaseAPI();
        String path = TessDataManager.getTesseractFolder();

        Log.d(TAG, "Tess folder: " + path);
        tessBaseAPI.setDebug(true);
        tessBaseAPI.init(path, "rus");
        tessBaseAPI.setPageSegMode(2); // automatic page segmentation, no OSD
        Log.d(TAG, "Ended initialization of TessEngine");
        Log.d(TAG, "Running inspection on bitmap");
        tessBaseAPI.setImage(bitmap);
        String textOCRFound = tessBaseAPI.getUTF8Text();
        Log.d(TAG, "Got data: " + textOCRFound);
        ResultIterator itr = tessBaseAPI.getResultIterator();
        itr.begin();

        // walk over the recognized words; the values are not used
        do {
            String str = itr.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD);
            float conf = itr.confidence(TessBaseAPI.PageIteratorLevel.RIL_WORD);
            Rect rc = itr.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_WORD);
        } while (itr.next(TessBaseAPI.PageIteratorLevel.RIL_WORD));
        // The native iterator is released here and the native API by end() below, and only the
        // full text is returned.
        itr.delete();

        tessBaseAPI.end();
        System.gc();

        return textOCRFound;

    }

    @Override
    public void onProgressValues(TessBaseAPI.ProgressValues progressValues)
    {
        // Tesseract calls this during recognition; once stop() has set the flag, every callback
        // asks the API to abort.
        if (_isStop) {
            if (tessBaseAPI != null)
                tessBaseAPI.stop();
        }
        int perc = progressValues.getPercent();
        // Only multiples of ten that differ from the last forwarded value go through; reports of
        // 10, 10, 13 and 20 forward just 10 and 20.
        if (((perc % 10) == 0) && (_progress != perc)) {
            Log.d(TAG, "onProgress - " + perc);
            _progress = perc;
            if (_progressNotifier != null)
                _progressNotifier.onProgressValues(progressValues);
        }
    }

    public void stop() {
        _isStop = true;
    }

    public TessEngine.OcrResults detectTextWithRanges(String lang, Bitmap bitmap,
                                                      TessBaseAPI.ProgressNotifier progressNotifier) {
        // _isStop is reset here, so a stop() issued before this call is discarded.
        _progressNotifier = progressNotifier;
        Log.d(TAG, "Initialization of TessBaseApi");
        _isStop = false;
        TessDataManager.initTessTrainedData(context);
        // Passing this registers onProgressValues as the API's progress notifier.
        tessBaseAPI = new TessBaseAPI(this);
        String path = TessDataManager.getTesseractFolder();

        Log.d(TAG, "Tess folder: " + path);
        tessBaseAPI.setDebug(false);
        ArrayList<String> ls_name = new ArrayList<String>();
        ArrayList<String> ls_value = new ArrayList<String>();
        ls_name.add("load_system_dawg"); ls_value.add("F");
        ls_name.add("load_freq_dawg"); ls_value.add("F");
        ls_name.add("load_punc_dawg"); ls_value.add("F");
        ls_name.add("load_number_dawg"); ls_value.add("F");
        ls_name.add("load_unambig_dawg"); ls_value.add("F");
        ls_name.add("load_bigram_dawg"); ls_value.add("F");
        ls_name.add("load_fixed_length_dawgs"); ls_value.add("F");
        tessBaseAPI.init(path, lang);
        // The substring may match anywhere in lang, so a multi-language string that contains it
        // also gets single-block mode.
        if (lang.indexOf("ara") != -1) {
            tessBaseAPI.setPageSegMode(6); //single block, for right to left langs
        }
        else {
            tessBaseAPI.setPageSegMode(2); // automatic page segmentation, no OSD
        }
        Log.d(TAG, "Ended initialization of TessEngine");
        Log.d(TAG, "Running inspection on bitmap");
        tessBaseAPI.setImage(bitmap);
        // getUTF8Text runs the recognition itself, so progress callbacks and any abort happen
        // during this call.
        String textOCRFound = tessBaseAPI.getUTF8Text();
        Log.d(TAG, "Got data: " + textOCRFound);
        ResultIterator itr = tessBaseAPI.getResultIterator();
        OcrResults ocrres = new OcrResults();
        float confid = 0;
        ArrayList<ResultRange> list = new ArrayList<ResultRange>();
        // Checked after recognition: a stop during the run gives a Cancel result with no arrays
        // and no text.
        if (!_isStop) {
            // Each level restarts the iterator with begin() and reads in a do-while, so the first
            // element is read before next() is called.
            itr.begin();
            do {
                String str = itr.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL);
                confid = itr.confidence(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL);
                Rect rc = itr.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL);

                ResultRange rr = new ResultRange(str, confid, rc);
                list.add(rr);
            } while (itr.next(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL));
            ocrres.arrSymbols = list.toArray(new ResultRange[list.size()]);

            list = new ArrayList<ResultRange>();
            itr.begin();
            do {
                String str = itr.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD);
                confid = itr.confidence(TessBaseAPI.PageIteratorLevel.RIL_WORD);
                Rect rc = itr.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_WORD);

                ResultRange rr = new ResultRange(str, confid, rc);
                list.add(rr);

            } while (itr.next(TessBaseAPI.PageIteratorLevel.RIL_WORD));
            ocrres.arrWords = list.toArray(new ResultRange[list.size()]);

            list = new ArrayList<ResultRange>();
            itr.begin();
            do {
                String str = itr.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                confid = itr.confidence(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                Rect rc = itr.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);

                ResultRange rr = new ResultRange(str, confid, rc);
                list.add(rr);

            } while (itr.next(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE));
            ocrres.arrLines = list.toArray(new ResultRange[list.size()]);

            list = new ArrayList<ResultRange>();
            itr.begin();
            do {
                String str = itr.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_BLOCK);
                confid = itr.confidence(TessBaseAPI.PageIteratorLevel.RIL_BLOCK);
                Rect rc = itr.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_BLOCK);
                ResultRange rr = new ResultRange(str, confid, rc);

                list.add(rr);
            } while (itr.next(TessBaseAPI.PageIteratorLevel.RIL_BLOCK));
            ocrres.arrBlock = list.toArray(new ResultRange[list.size()]);

            list = new ArrayList<ResultRange>();
            itr.begin();
            do {
                String str = itr.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_PARA);
                confid = itr.confidence(TessBaseAPI.PageIteratorLevel.RIL_PARA);
                Rect rc = itr.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_PARA);

                ResultRange rr = new ResultRange(str, confid, rc);
                list.add(rr);

            } while (itr.next(TessBaseAPI.PageIteratorLevel.RIL_PARA));
            itr.delete();

            ocrres.arrPara = list.toArray(new ResultRange[list.size()]);

            ocrres.text = tessBaseAPI.getUTF8Text();
            // Status depends only on the word count.
            ocrres.status = (ocrres.arrWords.length > 0) ? OcrResStatus.OK : OcrResStatus.NotFound;
        }
        else {
            ocrres.status = OcrResStatus.Cancel;
            // The iterator is released on the cancel path too, before the API is ended.
            itr.delete();

        }

        // Clearing the field after end() keeps later progress callbacks and stop requests away
        // from the released instance.
        tessBaseAPI.end();
        tessBaseAPI = null;
        System.gc();

        return ocrres;
    }

}

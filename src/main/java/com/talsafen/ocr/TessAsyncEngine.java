/*
 * Runs one OCR pass off the UI thread. doInBackground rotates and preprocesses the bitmap, then
 * hands it to a fresh TessEngine whose progress callback feeds CameraActivity, and onPostExecute
 * delivers the result there. The running engine is shared with stop() through _engine, and both
 * sides read and clear it under the engine's own lock, so a stop request reaches only a
 * recognition that is still in progress.
 */
package com.talsafen.ocr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;

public class TessAsyncEngine extends AsyncTask<Object, Void, TessEngine.OcrResults> {

    private Activity context = null;
    private Bitmap bmp = null;
    TessEngine _engine = null;

    /**
     * The field is copied first so the lock object cannot turn null between the check and the
     * synchronized block, and the inner recheck skips an engine that doInBackground has already
     * released.
     */
    public void stop(){
        TessEngine engine = _engine;
        if (engine != null) {
            synchronized (engine) {
                if (_engine != null)
                    engine.stop();
            }
        }
    }

    static final String TAG = "DBG_" + TessAsyncEngine.class.getName();

    @Override
    protected TessEngine.OcrResults doInBackground(Object... params) {
        try {

            // Expected arguments are an Activity, which must be a CameraActivity for the
            // callbacks, a Bitmap, a language String and an optional Integer rotation.
            if (params.length < 3) {
                Log.e(TAG, "Error passing parameter to execute - missing params");
                return null;
            }

            //checking parameters first
            if (!(params[0] instanceof Activity) || !(params[1] instanceof Bitmap) ||
                    !(params[2] instanceof String)) {
                Log.e(TAG, "Error passing parameter to execute(context, bitmap)");
                return null;
            }

            context = (Activity) params[0];
            bmp = (Bitmap) params[1];
            String lang = (String)params[2];
            if ((context == null) || (bmp == null) || (lang == null)) {
                Log.e(TAG, "Error passed null parameter to execute(context, bitmap)");
                return null;
            }

            int rot_param = 0;
            if (params.length == 4) {
                //4th argument specifies image rotation
                if (params[3] != null && params[3] instanceof Integer)
                    rot_param = (Integer)params[3];
            }

            //provide TessEngine
            _engine = TessEngine.Generate(context);
            Bitmap bm_rot = ImagePreproc.rotate(bmp, rot_param);
            // The caller's bitmap is recycled here, so the caller must not use it after execute.
            bmp.recycle();

            Bitmap bm = ImagePreproc.process_o1(bm_rot, 35, 10.0);

                TessEngine.OcrResults _ocrres =
                        _engine.detectTextWithRanges(lang, bm, new TessBaseAPI.ProgressNotifier() {
                            @Override
                            public void onProgressValues(TessBaseAPI.ProgressValues progressValues) {
                                ((CameraActivity) context).updateProgress(progressValues);
                            }
                });
                bm.recycle(); //not used anymore
                // Clearing _engine under the same lock that stop() takes means stop never calls
                // into an engine that has finished.
                synchronized (_engine) {
                    _engine = null;
                    return _ocrres;
                }
        } catch (Exception e) {
            Log.d(TAG, "Error: " + e + "\n" + e.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(TessEngine.OcrResults result) {
        // context is still null only when the argument checks failed before it was assigned; a
        // null result that follows an exception is still passed on.
        if (context == null)
            return;
        ((CameraActivity) context).setOcrResult(result);
        super.onPostExecute(result);
    }
}

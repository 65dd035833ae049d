/*
 * Runs photo translation in two modes that showCameraMode and showResultMode switch between. In
 * camera mode the back camera previews on the SurfaceView once both the surface exists and the
 * activity is resumed; Shoot focuses, takes the picture, and onPictureTaken decodes, rotates and
 * crops it to the focus box. Gallery goes through onActivityResult, which decodes the chosen file
 * and reads its EXIF rotation. Both paths end in startRecognition, which starts a TessAsyncEngine
 * that calls back updateProgress and setOcrResult; TouchImageView reports selection changes to
 * onTextChanged, which keeps ocrText, and Done returns it.
 */
package com.talsafen.ocr;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.talsafen.promtservicelib.GAActivity;
import com.talsafen.promtservicelib.R;
import com.talsafen.promtservicelib.Slid;

import java.io.InputStream;
import java.util.List;

/**
 * Photo translation: takes a picture of the text inside the focus box with the device's camera, or
 * takes an image from the gallery, recognizes it with TessAsyncEngine in the source language and
 * shows the recognized words over the image. All words start selected; a tap on a word selects or
 * drops it. The selected words go back to the translator as RESULT_OK with the extras
 * OCR_TEXT_RESULT (the text), PREF_IN_LANG and PREF_OUT_LANG (the direction it was opened with).
 */
public class CameraActivity extends GAActivity implements SurfaceHolder.Callback,
        Camera.PictureCallback, TouchImageView.IResultListener, View.OnClickListener {

    /**
     * Key of the recognized text in the result's extras.
     */
    public static String OCR_TEXT_RESULT = "OCR_TEXT_RESULT";

    private static final String TAG = "CameraActivity";
    /**
     * Request code matched in onActivityResult to recognize the gallery reply.
     */
    private static final int GALLERY_REQUEST = 1;
    /**
     * Longer side of the images given to recognition.
     */
    private static final int MAX_IMAGE_SIZE = 2048;

    /**
     * Defaults to -1 when the caller gave no PREF_IN_LANG; used for the OCR prefix and sent back
     * unchanged.
     */
    private int inLang;
    private int outLang;

    private SurfaceView preview;
    private FocusBoxView focusBox;
    private TouchImageView imageView;
    private ProgressBar progress;
    private TextView textResult;
    private Button btnShoot;
    private Button btnGallery;
    private Button btnRetake;
    private Button btnDone;

    /**
     * Null while closed; startCamera returns early when it is set, so onResume and surfaceCreated
     * together open it only once.
     */
    private Camera camera = null;
    /**
     * Tracked because the preview needs a surface: onResume opens the camera only when the surface
     * exists, otherwise surfaceCreated does.
     */
    private boolean hasSurface = false;
    /**
     * Degrees by which the camera's picture is turned to stand as the screen shows it.
     */
    private int pictureRotation = 0;
    /**
     * True while an image is shown; it keeps onResume and surfaceCreated from reopening the
     * camera.
     */
    private boolean resultMode = false;

    /**
     * Non-null while recognition runs; cleared by stopRecognition or by setOcrResult.
     */
    private TessAsyncEngine engine = null;
    /**
     * The shown image and, in its pixels, the part of it that is recognized.
     */
    private BitmapResult shownImage = null;
    /**
     * The selected words joined by spaces; what Done returns.
     */
    private String ocrText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_camera);

        inLang = getIntent().getIntExtra("PREF_IN_LANG", -1);
        // Defaults to 0 when absent; only passed back in the result.
        outLang = getIntent().getIntExtra("PREF_OUT_LANG", 0);

        preview = (SurfaceView) findViewById(R.id.ocr_preview);
        focusBox = (FocusBoxView) findViewById(R.id.ocr_focus_box);
        imageView = (TouchImageView) findViewById(R.id.ocr_image);
        progress = (ProgressBar) findViewById(R.id.ocr_progress);
        textResult = (TextView) findViewById(R.id.ocr_text);
        btnShoot = (Button) findViewById(R.id.ocr_btn_shoot);
        btnGallery = (Button) findViewById(R.id.ocr_btn_gallery);
        btnRetake = (Button) findViewById(R.id.ocr_btn_retake);
        btnDone = (Button) findViewById(R.id.ocr_btn_done);

        btnShoot.setOnClickListener(this);
        btnGallery.setOnClickListener(this);
        btnRetake.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        // Word taps come back through onTextChanged.
        imageView.setResultListener(this);
        imageView.setMaxZoom(4f);
        preview.getHolder().addCallback(this);

        showCameraMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!resultMode && hasSurface)
            startCamera();
    }

    @Override
    protected void onPause() {
        // Released on every pause; onResume reopens it if the surface is still there and no image
        // is shown.
        stopCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the engine so it no longer works for or calls back into a destroyed activity.
        stopRecognition();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        stopRecognition();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == btnShoot) {
            takePicture();
        } else if (v == btnGallery) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Throws when no app can pick an image; that is only logged.
            try {
                startActivityForResult(intent, GALLERY_REQUEST);
            } catch (Exception e) {
                Log.e(TAG, "no gallery: " + e);
            }
        } else if (v == btnRetake) {
            // Drops a running recognition before the camera screen comes back.
            stopRecognition();
            showCameraMode();
        } else if (v == btnDone) {
            Intent data = new Intent();
            data.putExtra(OCR_TEXT_RESULT, ocrText);
            data.putExtra("PREF_IN_LANG", inLang);
            data.putExtra("PREF_OUT_LANG", outLang);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    // ------------------------------------------------------------------ camera

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (!resultMode)
            startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        // The preview cannot outlive its surface, so the camera is released with it.
        stopCamera();
    }

    /**
     * Opens the first back camera and shows its preview, turned to the screen's orientation.
     */
    private void startCamera() {
        if (camera != null)
            return;
        // No permission request is made here; without the permission Shoot is disabled and a toast
        // is shown.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            cameraUnavailable();
            return;
        }
        try {
            int cameraId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Takes the first back-facing camera; with none, cameraId stays -1.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            if (cameraId < 0) {
                cameraUnavailable();
                return;
            }
            camera = Camera.open(cameraId);
            if (camera == null) {
                cameraUnavailable();
                return;
            }

            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            // Example: sensor orientation 90 with the display at ROTATION_0 gives (90 - 0 + 360) %
            // 360 = 90; with ROTATION_90 it gives 0. The +360 keeps the result non-negative, e.g.
            // 0 - 270 becomes 90.
            pictureRotation = (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(pictureRotation);

            Camera.Parameters params = camera.getParameters();
            // With no size that fits, the camera's default preview size stays.
            Camera.Size previewSize = choosePreviewSize(params.getSupportedPreviewSizes());
            if (previewSize != null)
                params.setPreviewSize(previewSize.width, previewSize.height);
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(params);

            // Reads the size back from the camera so the focus box matches the size in effect.
            Camera.Size size = camera.getParameters().getPreviewSize();
            if (size != null) {
                // the preview as the screen shows it
                boolean turned = pictureRotation == 90 || pictureRotation == 270;
                // Example: a 1280x720 preview turned by 90 is given to the focus box as 720x1280.
                focusBox.setResolution(turned ? size.height : size.width, turned ? size.width : size.height, rotation);
            }
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera: " + e);
            // Releases a camera that was opened before the failure.
            stopCamera();
            cameraUnavailable();
        }
    }

    /**
     * The largest preview that is not larger than the screen.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null)
            return null;
        android.graphics.Point screen = FocusBoxUtils.getScreenResolution(this);
        int maxSide = Math.max(screen.x, screen.y);
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            // Example: on a 1080x1920 screen maxSide is 1920, so 1920x1080 is allowed and
            // 3840x2160 is skipped; among the allowed sizes the largest area wins.
            if (Math.max(s.width, s.height) > maxSide)
                continue;
            if (best == null || s.width * s.height > best.width * best.height)
                best = s;
        }
        return best;
    }

    private void stopCamera() {
        if (camera != null) {
            try {
                // Errors from stopPreview are ignored so that release still runs.
                camera.stopPreview();
            } catch (Exception e) {
            }
            camera.release();
            camera = null;
        }
    }

    private void cameraUnavailable() {
        btnShoot.setEnabled(false);
        Toast.makeText(this, R.string.ocr_camera_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * Focuses, then takes the picture; onPictureTaken gets it.
     */
    private void takePicture() {
        if (camera == null)
            return;
        // Blocks a second shot; it is enabled again only after a failed decode or by
        // showCameraMode.
        btnShoot.setEnabled(false);
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    // The picture is taken whether focusing succeeded or not.
                    cam.takePicture(null, null, CameraActivity.this);
                }
            });
        } catch (Exception e) {
            // If autoFocus throws, the picture is taken without focusing.
            camera.takePicture(null, null, this);
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        Bitmap bmp = decodeBitmap(data, null);
        // The camera stays closed while the image is shown because resultMode is set by
        // startRecognition.
        stopCamera();
        if (bmp == null) {
            btnShoot.setEnabled(true);
            // On a failed decode the camera screen stays and the camera is reopened if the surface
            // still exists.
            if (hasSurface)
                startCamera();
            return;
        }
        // Turns the picture by the same angle as the preview, so the focus box coordinates apply
        // to it.
        Bitmap picture = ImagePreproc.rotate(bmp, pictureRotation);
        bmp.recycle();

        // the focus box, from the preview's pixels into the picture's
        Rect box = focusBox.getBox();
        Rect rc = new Rect(0, 0, picture.getWidth(), picture.getHeight());
        if (box != null && preview.getWidth() > 0 && preview.getHeight() > 0) {
            // Example: a 1152x2048 picture over a 1080x1920 preview gives sx = 1152 / 1080, about
            // 1.067, so a box edge at x = 100 maps to 106.
            float sx = (float) picture.getWidth() / preview.getWidth();
            float sy = (float) picture.getHeight() / preview.getHeight();
            Rect r = new Rect((int) (box.left * sx), (int) (box.top * sy),
                    (int) (box.right * sx), (int) (box.bottom * sy));
            // intersect clips the box to the picture; with no overlap or an empty result the whole
            // picture is recognized.
            if (r.intersect(rc) && r.width() > 0 && r.height() > 0)
                rc = r;
        }
        // The OpenCV Rect takes x, y, width and height, while the Android Rect holds left, top,
        // right and bottom.
        Bitmap crop = ImagePreproc.crop(picture,
                new org.opencv.core.Rect(rc.left, rc.top, rc.width(), rc.height()));
        // The crop is already upright, so it is recognized with rotation 0; the full picture is
        // what is shown.
        startRecognition(new BitmapResult(picture, crop, rc), crop, 0);
    }

    // ------------------------------------------------------------------ gallery

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != GALLERY_REQUEST || resultCode != RESULT_OK || data == null
                || data.getData() == null)
            return;
        Uri uri = data.getData();
        // When no file path can be found for the URI, the error toast is shown.
        String path = FileUtils.getPath(this, uri);
        Bitmap bmp = path != null ? decodeBitmap(null, path) : null;
        if (bmp == null) {
            Toast.makeText(this, R.string.ocr_res_err, Toast.LENGTH_LONG).show();
            return;
        }
        int rotation = 0;
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            try {
                ExifInterface exif = ExifHelper.createExifInterface(is);
                // Only the three pure rotations are mapped; normal, mirrored or missing
                // orientation leaves 0.
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
                }
            } finally {
                // Closed in finally so the stream is released even if EXIF parsing throws.
                is.close();
            }
        } catch (Exception e) {
            // Without EXIF the image is recognized unrotated.
            Log.d(TAG, "no exif: " + e);
        }
        stopCamera();
        // the engine turns its copy itself; this one is shown
        Bitmap picture = ImagePreproc.rotate(bmp, rotation);
        // The whole image is the recognized part here, so rcBox spans the full picture.
        startRecognition(new BitmapResult(picture, null, new Rect(0, 0, picture.getWidth(), picture.getHeight())),
                bmp, rotation);
    }

    /**
     * Decodes the JPEG bytes or the file, scaled down to at most MAX_IMAGE_SIZE on the longer side.
     */
    private Bitmap decodeBitmap(byte[] data, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight without decoding pixels.
        options.inJustDecodeBounds = true;
        if (data != null)
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        else
            BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample until the longer side fits; e.g. 4000x3000 gives 4000 > 2048 at 1 and
        // 2000 at 2, so the image is decoded at 2000x1500.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIZE)
            sample *= 2;
        // New options so that inJustDecodeBounds is off and the pixels are decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options)
                : BitmapFactory.decodeFile(path, options);
    }

    // ------------------------------------------------------------------ recognition

    /**
     * Shows the image and recognizes bmp (which the engine recycles), turned by rotation.
     */
    private void startRecognition(BitmapResult image, Bitmap bmp, int rotation) {
        // Ensures only one engine runs and reports results.
        stopRecognition();
        shownImage = image;
        showResultMode();
        imageView.setImageBitmap(image.bmpImage);
        // no words yet; the recognized part is marked, in the image's pixels
        imageView.setResults(new TessEngine.ResultRange[0], new Rect(image.rcBox), true);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        btnRetake.setEnabled(true);

        engine = new TessAsyncEngine();
        // The source language's OCR prefix selects what tesseract recognizes.
        engine.execute(this, bmp, Slid.FromId(inLang).OCRPrefix(), rotation);
    }

    private void stopRecognition() {
        if (engine != null) {
            engine.stop();
            // stop is called on the engine before cancel(false), which does not interrupt its
            // thread.
            engine.cancel(false);
            engine = null;
        }
    }

    /**
     * Called by the engine on its own thread while tesseract recognizes.
     */
    void updateProgress(final TessBaseAPI.ProgressValues progressValues) {
        // Progress arrives on the engine's thread, while views may only be touched on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setProgress(progressValues.getPercent());
            }
        });
    }

    /**
     * Called by the engine when it is done; null when recognition failed.
     */
    void setOcrResult(TessEngine.OcrResults result) {
        // Cleared first so a later stopRecognition does not act on a finished engine.
        engine = null;
        progress.setVisibility(View.GONE);
        if (result == null || result.status == TessEngine.OcrResStatus.Error) {
            // On failure the words are cleared and an empty selection empties the text and
            // disables Done.
            imageView.setResults(null, null, true);
            onTextChanged(new TessEngine.ResultRange[0]);
            return;
        }
        // A cancelled run leaves the screen as it is.
        if (result.status == TessEngine.OcrResStatus.Cancel)
            return;
        Rect box = shownImage.rcBox;
        // the words were found in the recognized part; shown over the whole image
        for (TessEngine.ResultRange rr : result.arrWords) {
            if (rr.rc != null)
                rr.rc.offset(box.left, box.top);
        }
        imageView.setResults(result.arrWords, new Rect(box), true);
        // All words start selected, so the text first holds every recognized word.
        onTextChanged(imageView.getSelectedResultArray());
        if (result.status == TessEngine.OcrResStatus.NotFound)
            Toast.makeText(this, R.string.ocr_text_not_found, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTextChanged(TessEngine.ResultRange[] result) {
        StringBuilder sb = new StringBuilder();
        for (TessEngine.ResultRange rr : result) {
            // Blank words are skipped and the rest trimmed and joined by one space; e.g. "Hello ",
            // " " and "world" give "Hello world".
            if (rr.text == null || rr.text.trim().isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(rr.text.trim());
        }
        ocrText = sb.toString();
        textResult.setText(ocrText);
        // Done is allowed only with some text to return.
        btnDone.setEnabled(!ocrText.isEmpty());
    }

    // ------------------------------------------------------------------ modes

    private void showCameraMode() {
        // Does not open the camera; it relies on surfaceCreated when the preview's surface comes
        // back, or on onResume.
        resultMode = false;
        shownImage = null;
        ocrText = "";
        preview.setVisibility(View.VISIBLE);
        focusBox.setVisibility(View.VISIBLE);
        // The previous box is discarded before the next shot.
        focusBox.reset();
        imageView.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        textResult.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        btnShoot.setVisibility(View.VISIBLE);
        btnShoot.setEnabled(true);
        btnRetake.setVisibility(View.GONE);
        btnDone.setVisibility(View.GONE);
    }

    private void showResultMode() {
        resultMode = true;
        preview.setVisibility(View.GONE);
        focusBox.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        textResult.setVisibility(View.VISIBLE);
        textResult.setText("");
        btnShoot.setVisibility(View.GONE);
        btnRetake.setVisibility(View.VISIBLE);
        btnDone.setVisibility(View.VISIBLE);
        // Done stays disabled until onTextChanged finds some text.
        btnDone.setEnabled(false);
    }
}

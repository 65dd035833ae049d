/*
 * Runs photo translation end to end on Robolectric. English recognition data is installed through
 * the store and a hand-run ContentInstallerService, then CameraActivity recognizes a gallery image
 * and hands its text back to the translator. The other tests cover word taps, blank pages,
 * cropping to the focus box and a refused camera permission. System permission requests and
 * gallery picks never reach real apps: the tests find the started intent and feed a result back.
 * Recognition uses eng.traineddata from the host's tessdata folder, and each asynchronous step is
 * polled with a bounded wait.
 */
package com.talsafen.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.ocr.content.OcrContentManager;
import com.talsafen.ocr.content.OcrLanguageData;
import com.talsafen.content.ContentActivity;
import com.talsafen.content.StoreSteps;
import com.talsafen.content.services.ContentInstallerService;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.R;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.promtservicelib.DataLocationManager;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import localserver.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * J13, photo translation as a new user tries it: with no recognition data the translator's photo
 * button offers the store's pack, whose English recognition data is installed from the stand-in
 * server; then a gallery image of a printed English line is recognized by tesseract, the words go
 * back to the translator and are translated. Then the rules the screen rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Starts the local server the store's catalogue and packs come from.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // StatFs reports no free space under Robolectric unless told otherwise.
        ShadowStatFs.registerStats(DataLocationManager.getDataLocationPath(app), 1 << 20, 1 << 19, 1 << 19);
    }

    @Test
    public void photoOfAPrintedLineIsRecognizedAndTranslated() throws Exception {
        TRRUActivity main = MainScreen.startBehindGate();
        // The translator page is found by the tag of its drawer command.
        TranslatorFragment page = (TranslatorFragment) main.getSupportFragmentManager()
                .findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        // The photo button is used only after the direction list has filled.
        MainScreen.waitFor("directions from the service", () -> page.getInDirCtrl().getCount() > 0, 30);
        View photo = page.getView().findViewById(R.id.ibPhoto);
        grantAsked(main); // the storage permission asked for at the start

        // no data for English: the offer to download it
        photo.performClick();
        // The click's work is posted, so the main looper is run before the offer dialog is read.
        MainScreen.idle(100);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ocr_install_data_msg),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // its OK opens the store on the pack of the translator's direction, whose details offer
        // the source language's recognition data
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreen.idle(100);
        // The store was started for a result, so it is built by hand from that intent.
        ShadowActivity.IntentForResult toStore = shadowOf(main).getNextStartedActivityForResult();
        ContentActivity store = Robolectric.buildActivity(ContentActivity.class, toStore.intent).setup().get();
        Button ocr = store.findViewById(R.id.btnOcr1);
        // "Install" on the first OCR button means the details have loaded and the English data is
        // not yet installed.
        StoreSteps.waitFor("the details", () -> ocr != null && ocr.isShown() && "Install".contentEquals(ocr.getText()));
        // Forgets the offer dialog, which would otherwise satisfy confirm()'s wait before the
        // confirm dialog appears.
        ShadowDialog.reset();
        ocr.performClick();
        StoreSteps.confirm();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ContentInstallerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ContentInstallerService.class, started).create().startCommand(0, 1);
        // This is the test's first installer run, so any ACTION_INSTALLED broadcast means it has
        // finished.
        StoreSteps.waitFor("the installer", () -> StoreSteps.installed(app) > 0);
        assertTrue(new File(OcrContentManager.getTessDataDir(app), "eng.traineddata").isFile());
        assertTrue(OcrContentManager.isInstalledOcrData(app, "eng"));
        store.finish();

        // with the data the camera screen opens once the camera is allowed
        photo.performClick();
        // With the data present, the click asks for the camera permission, and CAMERA is the first
        // name requested.
        assertEquals(Manifest.permission.CAMERA, grantAsked(main)[0]);
        ShadowActivity.IntentForResult toCamera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), toCamera.intent.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup().get();

        // an image from the gallery
        pickFromGallery(camera, picture("hello.png"));
        TextView text = camera.findViewById(R.id.ocr_text);
        View done = camera.findViewById(R.id.ocr_btn_done);
        // Done becomes enabled when recognition leaves some text; the wait allows up to 60.
        MainScreen.waitFor("the recognition", done::isEnabled, 60);
        assertEquals("hello and goodbye", text.getText().toString());

        done.performClick();
        assertTrue(camera.isFinishing());
        // A finished activity's result is not routed automatically, so it is handed to the main
        // screen by hand.
        shadowOf(main).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        WebView result = page.getView().findViewById(R.id.resWebView);
        // The translation arrives as HTML loaded into the result WebView, so the wait is on its
        // last loadDataWithBaseURL call.
        MainScreen.waitFor("the translation", () -> shadowOf(result).getLastLoadDataWithBaseURL() != null, 30);
        String html = shadowOf(result).getLastLoadDataWithBaseURL().data;
        // The HTML is the failure message, so a wrong translation shows what was loaded.
        assertTrue(html, html.contains("hallo und tschüss"));
        assertEquals("hello and goodbye", ((TextView) page.getView().findViewById(R.id.edText)).getText().toString());
    }

    @Test
    public void tappedWordsLeaveTheTextAndAPageWithoutTextLeavesNothingToTranslate() throws Exception {
        CameraActivity camera = englishCamera();
        TextView text = camera.findViewById(R.id.ocr_text);
        View done = camera.findViewById(R.id.ocr_btn_done);
        View progress = camera.findViewById(R.id.ocr_progress);
        pickFromGallery(camera, picture("hello.png"));
        // The wait is on the progress view, not on done, because the blank page below leaves done
        // disabled.
        MainScreen.waitFor("the recognition", () -> progress.getVisibility() == View.GONE, 60);
        assertEquals("hello and goodbye", text.getText().toString());

        // every word starts selected; a tap on one drops it, a second tap brings it back
        TouchImageView image = camera.findViewById(R.id.ocr_image);
        TessEngine.ResultRange and = null;
        // The recognized word ranges; the one whose text is "and" is the one to tap.
        for (TessEngine.ResultRange rr : image.getSelectedResultArray())
            if ("and".equals(rr.text))
                and = rr;
        // converRect maps the word's rectangle in image coordinates to the view's coordinates, so
        // the tap lands on the word as shown.
        Rect shown = image.converRect(and.rc);
        tap(image, shown.centerX(), shown.centerY());
        assertEquals("hello goodbye", text.getText().toString());
        tap(image, shown.centerX(), shown.centerY());
        assertEquals("hello and goodbye", text.getText().toString());
        assertTrue(done.isEnabled());

        // again, with a blank page
        camera.findViewById(R.id.ocr_btn_retake).performClick();
        assertEquals(View.GONE, text.getVisibility());
        File blank = new File(app.getCacheDir(), "blank.png");
        // A 300x80 image filled entirely with the Graphics default colour has no text to
        // recognize.
        BufferedImage white = new BufferedImage(300, 80, BufferedImage.TYPE_BYTE_GRAY);
        white.getGraphics().fillRect(0, 0, 300, 80);
        ImageIO.write(white, "png", blank);
        pickFromGallery(camera, blank);
        MainScreen.waitFor("the recognition", () -> progress.getVisibility() == View.GONE, 60);
        assertEquals("", text.getText().toString());
        // Empty text leaves done disabled, so nothing goes back to the translator.
        assertFalse(done.isEnabled());
    }

    @Test
    public void aPhotoIsRecognizedOnlyInsideTheFocusBox() throws Exception {
        CameraActivity camera = englishCamera();
        FocusBoxView focus = camera.findViewById(R.id.ocr_focus_box);
        View preview = camera.findViewById(R.id.ocr_preview);
        // The focus box is drawn once on an off-screen bitmap before its box is read.
        focus.draw(new Canvas(Bitmap.createBitmap(focus.getWidth(), focus.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect box = focus.getBox();

        // the camera's picture, larger than its preview: the line inside the box and again above it
        BufferedImage line = ImageIO.read(getClass().getResource("hello.png"));
        // s is the smallest whole scale, plus one, at which the box holds the line with 40 px of
        // width and 10 px of height to spare. For example, a 200x40 line and a 100x50 box give
        // max(240/100, 50/50) + 1 = 3.
        int s = Math.max((line.getWidth() + 40) / box.width(), (line.getHeight() + 10) / box.height()) + 1;
        // The picture is the preview scaled by s, so box coordinates times s land on the same spot
        // in it.
        BufferedImage picture = new BufferedImage(preview.getWidth() * s, preview.getHeight() * s, BufferedImage.TYPE_INT_RGB);
        Graphics g = picture.getGraphics();
        g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        // Centres the line on the scaled box, horizontally and vertically.
        int x = box.centerX() * s - line.getWidth() / 2;
        g.drawImage(line, x, box.centerY() * s - line.getHeight() / 2, null);
        // A second copy ends 20 px above the scaled box's top, so getting "hello and goodbye" only
        // once shows the area outside the box was left out.
        g.drawImage(line, x, box.top * s - line.getHeight() - 20, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG bytes, as onPictureTaken receives from a camera.
        ImageIO.write(picture, "jpg", jpeg);

        // No Camera object is passed with the bytes.
        camera.onPictureTaken(jpeg.toByteArray(), null);
        View progress = camera.findViewById(R.id.ocr_progress);
        MainScreen.waitFor("the recognition", () -> progress.getVisibility() == View.GONE, 60);
        assertEquals("hello and goodbye", ((TextView) camera.findViewById(R.id.ocr_text)).getText().toString());
    }

    @Test
    public void cameraRefusedForGoodOpensNoCameraButTheWayToTheSettings() throws Exception {
        TRRUActivity main = MainScreen.startBehindGate();
        TranslatorFragment page = (TranslatorFragment) main.getSupportFragmentManager()
                .findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
        MainScreen.waitFor("directions from the service", () -> page.getInDirCtrl().getCount() > 0, 30);
        grantAsked(main);
        // With the data in place, the photo button goes straight to the camera permission instead
        // of the download offer.
        englishDataInPlace();

        page.getView().findViewById(R.id.ibPhoto).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Manifest.permission.CAMERA, names[0]);
        // The permission answer is PERMISSION_DENIED for CAMERA.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED}));
        MainScreen.idle(100);
        // No camera screen is started; a dialog shows the no_permission_camera text instead.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        assertEquals(main.getString(R.string.no_permission_camera),
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
    }

    /** The camera screen opened from English, with the English recognition data in place. */
    private CameraActivity englishCamera() throws Exception {
        englishDataInPlace();
        Intent intent = new Intent(app, CameraActivity.class).putExtra("PREF_IN_LANG", 1).putExtra("PREF_OUT_LANG", 4);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    /** The host tesseract's English data put where the installers put it, and recorded as they do. */
    private void englishDataInPlace() throws Exception {
        // Looks for eng.traineddata under TESSDATA_PREFIX, then under two fixed tessdata folders;
        // the test needs one of them to hold it.
        File data = null;
        for (String dir : new String[] {System.getenv("TESSDATA_PREFIX"), "/usr/share/tesseract-ocr/5/tessdata",
                "/usr/share/tesseract-ocr/4.00/tessdata"})
            if (dir != null && new File(dir, "eng.traineddata").isFile())
                data = new File(dir, "eng.traineddata");
        // The file goes into the tess data dir the installers use, so OcrContentManager finds it
        // there.
        File dest = new File(OcrContentManager.getTessDataDir(app), "eng.traineddata");
        dest.getParentFile().mkdirs();
        Files.copy(data.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Records the version, language prefix and file name under "eng" plus each suffix.
        // commit() writes them before returning, so the camera screen built next reads them.
        app.getSharedPreferences(OcrContentManager.PREF_OCR_DATA, Context.MODE_PRIVATE).edit()
                .putString("eng" + OcrLanguageData.VER_SUFF, "1.0.0")
                .putString("eng" + OcrLanguageData.LANG_PREF, "en")
                .putString("eng" + OcrLanguageData.FILES_SUFF, "eng.traineddata").commit();
    }

    /** The test's picture, copied where a gallery keeps pictures. */
    private File picture(String name) throws Exception {
        // Puts the copy under the external storage's Pictures folder, as a gallery would hold it.
        File png = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        png.getParentFile().mkdirs();
        // The image is a resource next to this test class.
        try (InputStream in = getClass().getResourceAsStream(name)) {
            Files.copy(in, png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return png;
    }

    /** The gallery button, and the gallery's answer: the file. */
    private static void pickFromGallery(CameraActivity camera, File file) {
        // The gallery button starts an ACTION_GET_CONTENT request for a result, which is answered
        // with the file's URI.
        camera.findViewById(R.id.ocr_btn_gallery).performClick();
        ShadowActivity.IntentForResult toGallery = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, toGallery.intent.getAction());
        shadowOf(camera).receiveResult(toGallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void tap(View view, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make a short tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Answers the system's permission request as a user who allows all it asks; returns what it asked. */
    private String[] grantAsked(Activity activity) {
        ShadowActivity.IntentForResult request;
        do {
            // Skips any activities started before the permission request.
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction()));
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Marks the permissions granted in the app's shadow, so later permission checks pass.
        shadowOf(app).grantPermissions(names);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        return names;
    }

    /** Clicks the list's row whose language name is the given one. */
    static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no recycled view, and its idLang text is
            // matched against the name.
            View row = list.getAdapter().getView(i, null, list);
            TextView lang = row.findViewById(R.id.idLang);
            if (lang != null && name.contentEquals(lang.getText())) {
                row.performClick();
                return;
            }
        }
        // Always fails, naming the row that was not found.
        assertFalse("no row " + name, true);
    }
}

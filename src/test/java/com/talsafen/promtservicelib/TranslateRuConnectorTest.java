/*
 * Runs PMTActivityHelper.translate against the local server started in setUp. A proxy plays the
 * screen callback and records the argument array of every onTranslateResult call. AsyncTask bodies
 * are forced to run inline on the calling thread, and the main looper is drained after each
 * translate, so results are complete when a test reads them. Three cases are covered: a Russian
 * word on an English-Russian direction comes back translated Russian to English; empty text gives
 * no page and a toast; and a port with no listener gives the service-not-found dialog.
 */
package com.talsafen.promtservicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talsafen.offlinelib.PMTApplication;
import com.talsafen.pmtappfree.ONEApplication;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import localserver.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * J2, connector side: PMTActivityHelper.translate runs the app's connector (ONEApplication.getConnector)
 * against the local server, whose en-ru glossary has house дом / здание. (Sentences and words typed
 * on the translator screen: offlinelib.TranslatorFragmentTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateRuConnectorTest {
    private AppCompatActivity activity;
    private IPromtConnector connector;
    /**
     * Each entry is the argument array of one onTranslateResult call: index 0 is the page, index 1
     * the translation and index 2 a Boolean, as the first test reads them.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Runs each AsyncTask body synchronously, so the background step of translate finishes
        // inside the call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup, so that its creation already uses it.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    /**
     * Sets the connector to English to Russian with the General template, then translates through
     * a fresh helper. Its callback serves the activity, resources, connector and template code;
     * any other method returns false if it returns boolean and null otherwise.
     */
    private void translate(IPromtConnector c, String text) {
        // The proxy reads this field on each getConnector call, so it must be set before translate
        // runs.
        connector = c;
        c.setActiveDirection(Slid.English.Id(), Slid.Russian.Id(), false);
        c.setActiveTpl("General");
        IPromtActivityHelperCallback cb = (IPromtActivityHelperCallback) Proxy.newProxyInstance(
                IPromtActivityHelperCallback.class.getClassLoader(), new Class<?>[] {IPromtActivityHelperCallback.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getActivity": case "getContext": return activity;
                        case "getResources": return activity.getResources();
                        case "getConnector": return connector;
                        case "getTplCode": return "General";
                        case "onTranslateResult": results.add(a); return null;
                        // Returning null for a primitive boolean result would throw, hence the
                        // explicit false.
                        default: return m.getReturnType() == boolean.class ? false : null;
                    }
                });
        new PMTActivityHelper(cb).translate(text, false);
        // Delivers the callbacks that the translation posted to the main thread before the caller
        // inspects results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IPromtConnector appConnector() {
        return ((PMTApplication) RuntimeEnvironment.getApplication()).getConnector(activity);
    }

    @Test
    public void aWordInTheTargetLanguageIsTranslatedTheOtherWayRound() {
        IPromtConnector c = appConnector();
        // The app's connector must also offer Russian to English, because the translation below is
        // expected to switch to that direction.
        assertTrue(c.getDirections().contains(BaseConnector.make_dir_id(Slid.Russian.Id(), Slid.English.Id())));
        translate(c, "дом");
        Object[] word = results.get(0);
        assertEquals("house", word[1]);
        // The third callback argument is true for this result.
        assertTrue((Boolean) word[2]);
        String page = (String) word[0];
        // The page must show the source word in bold and the translation followed by a line break;
        // the page text serves as the failure message.
        assertTrue(page, page.contains("<b>дом</b>") && page.contains("house<br>"));
        // After translating, the connector's active direction has turned to Russian on the left
        // and English on the right.
        assertEquals(Slid.Russian.Id(), (int) c.getActiveDirection().left);
        assertEquals(Slid.English.Id(), (int) c.getActiveDirection().right);
    }

    @Test
    public void emptyTextIsReportedAsNoTranslation() {
        translate(appConnector(), "");
        // Empty input yields no page at all, only the alert toast checked below.
        assertNull(results.get(0)[0]);
        String toast = ShadowToast.getTextOfLatestToast();
        assertEquals(activity.getString(R.string.trans_not_coml_alert), toast);
        assertFalse(toast, toast.contains("%")); // shown as it is, unformatted
    }

    @Test
    public void unreachableServiceIsReportedAsServiceNotFound() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; closing the socket at once leaves that
        // port with no listener, so the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The connector is built directly on that address with the app's account id and key,
        // bypassing the app's own connector.
        translate(new TranslateRuConnector(activity, "http://127.0.0.1:" + port + LocalServer.SOAP_PATH,
                ONEApplication.ACC_ID, ONEApplication.ACC_KEY, false), "good morning");
        assertNull(results.get(0)[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The error text is read from the dialog's standard message view.
        assertEquals(activity.getString(R.string.err_srv_not_found),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}

/*
 * Drives the dialog translator page end to end in Robolectric against the local test server. setUp
 * starts the server, gets past the main screen's gate, waits until the translator page has filled
 * its direction list, then opens the dialog page from the drawer. Each test acts as a user would,
 * typing or speaking a phrase on one side or using menus, the mic, speech buttons and long press,
 * and reads the outcome back through the list adapter's rows. The helpers idle or wait after each
 * action because translations, popups and permission answers arrive later. tearDown destroys the
 * shared TTSEngine after each test.
 */
package com.talsafen.offlinelib.dialog_translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.SpeechDialog;
import com.talsafen.offlinelib.SpeechSteps;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.promtservicelib.TTSEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * J9: the dialog translator opened from the drawer's DIALOG entry. The service translates English,
 * German and Russian (en-de, de-en, en-ru, ru-en); the page starts English to German.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogTranslatorFragmentTest {

    private TRRUActivity activity;
    private DialogTranslatorFragment page;

    @Before
    public void openDialogPage() throws Exception {
        localserver.TestServer.start();
        activity = MainScreen.startBehindGate();
        // the translator page has its directions: it has saved the pair this page starts from
        MainScreen.waitFor("directions on the translator page", () -> {
            TranslatorFragment main = (TranslatorFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());
            return main != null && main.getOutDirCtrl() != null && main.getOutDirCtrl().getCount() > 0;
        }, 30);
        // With no earlier view, any view the page builds counts as new.
        page = open(null);
    }

    @After
    public void tearDown() {
        TTSEngine.destroy();
    }

    @Test
    public void phrasesTypedOnBothSidesComeBackTranslatedBothWaysAndStayAfterReopening() {
        assertEquals("EN", text(R.id.langSrc));
        assertEquals("DE", text(R.id.langTrg));
        type(DTItemType.First, "hello");
        type(DTItemType.Second, "hallo");
        // A First phrase is translated en to de and shows in a left bubble. A Second phrase is
        // translated de to en and shows in a right bubble.
        assertEquals(Arrays.asList("hello > hallo (left)", "hallo > hello (right)"), rows());
        assertEquals(View.GONE, view(R.id.helpView).getVisibility());

        // the page is left and opened again once the list is on disk
        MainScreen.waitFor("the saved dialog", () -> DialogTranslatorCache.load(activity).size() == 2, 10);
        activity.onDrawerMenuItemClick(DRAWER_MENU_CMD.TRANSLATOR, null);
        MainScreen.idle(500);
        page = open(page.getView());
        assertEquals(Arrays.asList("hello > hallo (left)", "hallo > hello (right)"), rows());
    }

    @Test
    public void clearEmptiesTheListOnlyAfterConfirming() {
        type(DTItemType.First, "hello");

        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.clear_dialog_alert),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The negative button cancels the clear, so the one row stays.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreen.idle(100);
        assertEquals(1, list().getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle(100);
        assertEquals(0, list().getAdapter().getCount());
        // The help view shows again once the list is empty.
        assertEquals(View.VISIBLE, view(R.id.helpView).getVisibility());
        MainScreen.waitFor("the cleared dialog on disk", () -> DialogTranslatorCache.load(activity).size() == 0, 10);
    }

    @Test
    public void phraseRecognisedFromTheMicIsTranslatedForItsSide() {
        SpeechSteps.micAndService();
        // micTrg listens on the target side, German, so the speech dialog is titled "Deutsch" and
        // its phrase is translated de to en into a right bubble.
        view(R.id.micTrg).performClick();
        MainScreen.idle(200);
        SpeechDialog speech = SpeechSteps.dialog(activity.getSupportFragmentManager());
        assertNotNull(speech);
        assertEquals("Deutsch", ((TextView) speech.getDialog().findViewById(R.id.title)).getText().toString());

        SpeechSteps.hear("hallo", true);
        MainScreen.idle(100);
        // The recognised text shows in the dialog before Done sends it.
        assertEquals("hallo", ((TextView) speech.getDialog().findViewById(R.id.text)).getText().toString());
        SpeechSteps.press(speech, SpeechSteps.DONE);
        MainScreen.waitFor("the translation", () -> list().getAdapter().getCount() == 1, 30);
        assertEquals(Collections.singletonList("hallo > hello (right)"), rows());
        // After Done the speech dialog is no longer attached to its fragment manager.
        assertFalse(speech.isAdded());
    }

    @Test
    public void theMicAsksForTheMicrophoneFirstAndARefusalOpensNoRecogniser() {
        SpeechSteps.micAndService();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // the user first answers what the app asked for at its start
        while (shadowOf(activity).peekNextStartedActivityForResult() != null)
            answerPermission(null, PackageManager.PERMISSION_DENIED);

        // the permission screen closed without an answer (empty results): nothing opens
        view(R.id.micTrg).performClick();
        MainScreen.idle(200);
        // A cancelled result with no data stands for the permission screen closing with empty
        // results.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        MainScreen.idle(200);
        assertNull(SpeechSteps.dialog(activity.getSupportFragmentManager()));

        view(R.id.micTrg).performClick();
        MainScreen.idle(200);
        // A second tap starts a new request. No recogniser opens while it waits for an answer.
        assertNull(SpeechSteps.dialog(activity.getSupportFragmentManager()));
        // refused for good: a note that leads to the app's settings, and no recogniser
        answerPermission(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_permission_mic),
                ((TextView) note.findViewById(android.R.id.message)).getText().toString());
        // Dismissing the note with its negative button opens no recogniser either.
        note.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreen.idle(200);
        assertNull(SpeechSteps.dialog(activity.getSupportFragmentManager()));
    }

    @Test
    public void eachNewTranslationIsSpokenInItsLanguageAndEachRowCanBeSpokenAgain() {
        // the device has German and English voices; the translator page made the engine
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        MainScreen.waitFor("the speech engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 30);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        type(DTItemType.First, "hello");
        MainScreen.waitFor("the spoken translation", () -> tts.getSpokenTextList().size() == 1, 10);
        assertEquals("hallo", tts.getLastSpokenText());
        // The new en to de translation is spoken in German.
        assertEquals("de", tts.getCurrentLanguage().getLanguage());

        // auto-speak off: the next translation is only listed; its row's speak button says it
        activity.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_DIALOG_SPEAK_TRANSLATION", false).commit();
        type(DTItemType.Second, "hallo");
        MainScreen.idle(300);
        assertEquals(1, tts.getSpokenTextList().size());
        // Row 1 is the Second phrase. Its bubble is typeSecond, and its speak button says that
        // row's translation, "hello", in English.
        row(1).findViewById(R.id.typeSecond).findViewById(R.id.speak).performClick();
        MainScreen.waitFor("the spoken row", () -> tts.getSpokenTextList().size() == 2, 10);
        assertEquals("hello", tts.getLastSpokenText());
        assertEquals("en", tts.getCurrentLanguage().getLanguage());

        // no Russian voice: a message instead of speech
        pick(R.id.langTrg, "Русский (RU)");
        type(DTItemType.First, "hello");
        // Row 2 is the new en to ru row, on the First side.
        row(2).findViewById(R.id.typeFirst).findViewById(R.id.speak).performClick();
        MainScreen.idle(300);
        assertEquals(activity.getString(R.string.tts_err_lang_not_available), ShadowToast.getTextOfLatestToast());
        // The failed attempt adds nothing to the spoken list, which stays at 2.
        assertEquals(2, tts.getSpokenTextList().size());
    }

    @Test
    public void anEmptyInputIsNotSent() {
        view(R.id.keyboardSrc).performClick();
        assertEquals(View.VISIBLE, view(R.id.inputPane).getVisibility());
        // The ok button shows only while the input has text.
        assertEquals(View.GONE, view(R.id.ok).getVisibility());
        EditText edit = (EditText) view(R.id.editSrc);
        edit.setText("hi");
        assertEquals(View.VISIBLE, view(R.id.ok).getVisibility());
        edit.setText("");
        assertEquals(View.GONE, view(R.id.ok).getVisibility());
        // Enter on an empty line closes the pane and adds nothing
        edit.getText().append("\n");
        assertEquals(View.GONE, view(R.id.inputPane).getVisibility());
        // The long idle gives any translation time to arrive, so a count of 0 means nothing was
        // sent.
        MainScreen.idle(2000);
        assertEquals(0, list().getAdapter().getCount());

        // the mic heard nothing: Done sends nothing
        SpeechSteps.micAndService();
        view(R.id.micSrc).performClick();
        MainScreen.idle(200);
        SpeechDialog speech = SpeechSteps.dialog(activity.getSupportFragmentManager());
        // Done is pressed without any phrase having been heard.
        SpeechSteps.press(speech, SpeechSteps.DONE);
        MainScreen.waitFor("the speech dialog to close", () -> !speech.isAdded(), 10);
        MainScreen.idle(2000);
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void languageMenusOfferTwoWayLanguagesAndKeepAPairThatTranslates() {
        // the source menu for target German: Russian has no direction to German and is greyed
        view(R.id.langSrc).performClick();
        List<MenuItem> items = popupItems();
        List<String> titles = new ArrayList<>();
        for (MenuItem item : items)
            titles.add(item.getTitle().toString());
        assertEquals(Arrays.asList("English (EN)", "Deutsch (DE)", "Русский (RU)"), titles);
        // English is offered as a plain title. The greyed Russian entry carries one
        // ForegroundColorSpan over its first character.
        assertFalse(items.get(0).getTitle() instanceof Spanned);
        assertEquals(1, ((Spanned) items.get(2).getTitle()).getSpans(0, 1, ForegroundColorSpan.class).length);
        latestPopup().dismiss();

        // picking the other side's language swaps the pair
        pick(R.id.langSrc, "Deutsch (DE)");
        assertEquals("DE EN", text(R.id.langSrc) + " " + text(R.id.langTrg));
        // Russian as target of German: no such direction, the source falls back to Russian's output
        pick(R.id.langTrg, "Русский (RU)");
        assertEquals("EN RU", text(R.id.langSrc) + " " + text(R.id.langTrg));
        // the swap button exchanges the sides
        view(R.id.logo).performClick();
        assertEquals("RU EN", text(R.id.langSrc) + " " + text(R.id.langTrg));
        type(DTItemType.First, "привет");
        assertEquals(Collections.singletonList("привет > hello (left)"), rows());
        // The chosen source language is saved in shared preferences under PREF_IN_LANG.
        assertEquals(2, activity.getSharedPreferences("PMT_FREE_SHARED_PREF_NAME", 0).getInt("PREF_IN_LANG", 0));
    }

    @Test
    public void aRowCopiesItsTranslationOnLongPressAndItsStarNeedsSigningIn() {
        type(DTItemType.First, "hello");
        View bubble = row(0).findViewById(R.id.typeFirst);
        // A long press on the bubble copies its translation, "hallo", to the clipboard and shows a
        // toast.
        bubble.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hallo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copy_text_alert), ShadowToast.getTextOfLatestToast());

        ImageView star = bubble.findViewById(R.id.fav);
        star.performClick();
        MainScreen.idle(200);
        // Without signing in, tapping the star leaves its image as the one created from dt_star.
        assertEquals(R.drawable.dt_star, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    // ---------------------------------------------------------------- steps

    /** Opens the page from the drawer; before is the page's view when it was open earlier. */
    private DialogTranslatorFragment open(View before) {
        activity.onDrawerMenuItemClick(DRAWER_MENU_CMD.DIALOG, null);
        MainScreen.idle(100);
        DialogTranslatorFragment f = (DialogTranslatorFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DRAWER_MENU_CMD.DIALOG.toString());
        // The page counts as open only when its view differs from the earlier one and its list has
        // an adapter. This avoids reading a view that is about to be replaced.
        MainScreen.waitFor("the dialog page", () -> f.getView() != null && f.getView() != before
                && ((ListView) f.getView().findViewById(R.id.listContent)).getAdapter() != null, 30);
        return f;
    }

    /** Types the phrase on one side and waits for its translation in the list. */
    private void type(DTItemType side, String text) {
        // The count is taken first so the wait below can detect the one new row.
        int before = list().getAdapter().getCount();
        // Both keyboard buttons type into the same editSrc field. The button pressed decides which
        // side the phrase belongs to.
        view(side == DTItemType.First ? R.id.keyboardSrc : R.id.keyboardTrg).performClick();
        ((EditText) view(R.id.editSrc)).setText(text);
        view(R.id.ok).performClick();
        MainScreen.waitFor("the translation of " + text, () -> list().getAdapter().getCount() > before, 30);
    }

    /** The system's permission screen, started by the app's next request, answers it. */
    private void answerPermission(String permission, int result) {
        // Taking the next started activity consumes the request, so each call answers a different
        // request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Passing null skips the check on which permissions were asked for.
        if (permission != null)
            assertEquals(Collections.singletonList(permission), Arrays.asList(names));
        // The reply holds one result, which matches single-permission requests such as the mic's.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        MainScreen.idle(200);
    }

    /** Opens a language menu and picks the entry, as a user taps it. */
    private void pick(int label, String title) {
        view(label).performClick();
        // The popup's content is searched for its ListView, which holds one MenuItem per entry.
        ListView menu = (ListView) find(latestPopup().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // The clicked view comes from the adapter, as it would for a real tap on that row.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                MainScreen.idle(100);
                return;
            }
        // Fails the test when the menu has no entry with that title.
        throw new AssertionError("no " + title);
    }

    private List<MenuItem> popupItems() {
        ListAdapter adapter = ((ListView) find(latestPopup().getContentView(), ListView.class)).getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add((MenuItem) adapter.getItem(i));
        return items;
    }

    private static PopupWindow latestPopup() {
        // Idling first lets a popup opened by the previous click be shown before the latest one is
        // read.
        MainScreen.idle(100);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Searches depth-first in child order and returns the first view of the given type, or null
     * when there is none.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The list as a user reads it: source > translation, and the side its bubble is on. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = row(i);
            // A row's side is read from which bubble is visible. The other bubble must be GONE,
            // otherwise the row would be ambiguous.
            boolean left = row.findViewById(R.id.typeFirst).getVisibility() == View.VISIBLE;
            View bubble = row.findViewById(left ? R.id.typeFirst : R.id.typeSecond);
            assertEquals(View.GONE, row.findViewById(left ? R.id.typeSecond : R.id.typeFirst).getVisibility());
            rows.add(((TextView) bubble.findViewById(R.id.source)).getText() + " > "
                    + ((TextView) bubble.findViewById(R.id.target)).getText() + (left ? " (left)" : " (right)"));
        }
        return rows;
    }

    private View row(int i) {
        // Each call builds a new row view from the adapter, so clicks on it run the adapter's own
        // listeners for that position.
        return list().getAdapter().getView(i, null, list());
    }

    private ListView list() {
        return (ListView) view(R.id.listContent);
    }

    private View view(int id) {
        // Always reads from the page's current view, which changes when open is called again.
        return page.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}

/*
 * Walks the phrasebook through its fragments in Robolectric with the local test server. Each test
 * resets the phrasebook state, installs the built-in book, starts the main screen past its gate
 * and opens PHRASEBOOK from the drawer. It then clicks list rows and reads back the fragments the
 * child fragment manager holds under their tags. The tests cover the phone and tablet layouts,
 * section tabs, search, and a phrase linked from the translator that has no recording. One test
 * restores a saved main screen. Recordings and speech are checked through Robolectric's
 * MediaPlayer and TextToSpeech shadows.
 */
package com.talsafen.offlinelib.phrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.offlinelib.R;
import com.talsafen.offlinelib.TranslatorFragment;
import com.talsafen.pmtappfree.FIFAActivity;
import com.talsafen.pmtappfree.FIFAApplication;
import com.talsafen.pmtappfree.MainScreen;
import com.talsafen.pmtappfree.TRRUActivity;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookSteps;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import localserver.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/**
 * J7, the phrasebook as a new user tries it: with the built-in book installed, the drawer's
 * PHRASEBOOK lists its sections, a section its phrases, a phrase shows its translation and
 * transcription and plays its recording, the full-screen card opens; then the section tree, the
 * search and the link from a translation to a phrase that has no recording.
 */
@RunWith(RobolectricTestRunner.class)
public class PBFragmentTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The language spinner reports its selection after layout, as on a device (Robolectric's
        // ShadowAbsSpinner would report it inside setSelection, before the screen reads its intent).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Reset runs before any test installs a book, so files from earlier tests do not change
        // the counts checked below.
        PhraseBookSteps.reset(app);
    }

    @After
    public void tearDown() {
        // The property is cleared so it does not carry into other test classes in the same run.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void drawerOpensSectionsPhrasesAndAPhrase() {
        PhraseBookSteps.installBuiltIn(app);
        TRRUActivity activity = MainScreen.startBehindGate();
        PBFragment pb = open(activity, null);
        // The default configuration gets the phone layout.
        assertTrue(pb instanceof PBPhoneFragment2);
        FragmentManager fm = pb.getChildFragmentManager();
        ListView sections = fm.findFragmentByTag("PBRootFragment").getView().findViewById(R.id.listSections);
        // The built-in book has three top-level sections in this order.
        assertEquals(3, sections.getAdapter().getCount());
        assertEquals("Greetings", name(sections, 0));
        assertEquals("Travel", name(sections, 1));
        assertEquals("Food", name(sections, 2));

        // Position 0, Greetings, has no subsections, so a PBSectionFragment opens with its five
        // phrases.
        sections.performItemClick(null, 0, 0);
        MainScreen.idle(500);
        Fragment section = fm.findFragmentByTag(PBSectionFragment.class.getSimpleName());
        assertNotNull(section);
        ListView phrases = section.getView().findViewById(R.id.listViewSection);
        assertEquals(5, phrases.getAdapter().getCount());
        assertEquals("Hello!", text(phrases.getAdapter().getView(0, null, phrases), R.id.source));

        // a phrase: its translation and transcription; Speak plays its recording
        List<DataSource> played = new ArrayList<>();
        // Every data source the MediaPlayer shadow is asked to play is recorded. Each is reported
        // as a 100 ms clip with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        phrases.performItemClick(null, 0, 0);
        MainScreen.idle(500);
        View phrase = fm.findFragmentByTag(PBPhraseFragment.class.getSimpleName()).getView();
        assertEquals("Hello!", text(phrase, R.id.source));
        assertEquals("Здравствуйте!", text(phrase, R.id.translation));
        assertEquals("zdravstvuyte", text(phrase, R.id.transcription));
        assertTrue(phrase.findViewById(R.id.labelSpeak).isShown());
        phrase.findViewById(R.id.labelSpeak).performClick();
        // After Speak the recording exists at pbaudio_en_ru/1.mp3 in the audio folder and has been
        // played once.
        assertTrue(new File(PhraseBookHelper.getAudioDirectory(app), "pbaudio_en_ru/1.mp3").isFile());
        assertEquals(1, played.size());

        // Show: the full-screen card with the translation
        phrase.findViewById(R.id.labelShow).performClick();
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowTextActivity.class.getName(), card.getComponent().getClassName());
        // Robolectric only records the started intent, so the card activity is built from that
        // intent to read what it shows.
        ShowTextActivity shown = Robolectric.buildActivity(ShowTextActivity.class, card).setup().get();
        assertEquals("Здравствуйте!", text(shown.getWindow().getDecorView(), R.id.target));
    }

    @Test
    public void subsectionsAreTabsAndSearchFindsPhrasesByWord() {
        PhraseBookSteps.installBuiltIn(app);
        TRRUActivity activity = MainScreen.startBehindGate();
        PBFragment pb = open(activity, null);
        FragmentManager fm = pb.getChildFragmentManager();
        ListView sections = fm.findFragmentByTag("PBRootFragment").getView().findViewById(R.id.listSections);

        // Travel has subsections: one tab each, the first tab lists its phrases
        sections.performItemClick(null, 1, 1);
        MainScreen.idle(500);
        Fragment paged = fm.findFragmentByTag(PBPagedFragment.class.getSimpleName());
        assertTrue(paged.isVisible());
        ViewPager pager = paged.getView().findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Hotel", pager.getAdapter().getPageTitle(0));
        assertEquals("Transport", pager.getAdapter().getPageTitle(1));
        ListView hotel = null;
        // The ViewPager can hold more than one tab fragment. The one both visible and user-visible
        // is the current, first tab.
        for (Fragment f : paged.getChildFragmentManager().getFragments())
            if (f instanceof PBTabSectionFragment && f.isVisible() && f.getUserVisibleHint())
                hotel = f.getView().findViewById(R.id.listViewSection);
        assertEquals(2, hotel.getAdapter().getCount());
        assertEquals("Where is the hotel?", text(hotel.getAdapter().getView(0, null, hotel), R.id.source));

        // back to the sections; a search for a word finds the phrases that hold it
        activity.onBackPressed();
        MainScreen.idle(500);
        assertTrue(fm.findFragmentByTag("PBRootFragment").isVisible());
        assertNotNull(pb.mSearchView);
        // setQuery with true submits the query as well as setting it.
        pb.mSearchView.setQuery("ticket", true);
        MainScreen.idle(500);
        Fragment found = fm.findFragmentByTag(PBSearchResultFragment.class.getSimpleName());
        ListView results = found.getView().findViewById(R.id.listViewSection);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("One ticket, please.", text(results.getAdapter().getView(0, null, results), R.id.source));
        // The no-records view stays hidden when there are results.
        assertFalse(found.getView().findViewById(R.id.noRecords).isShown());

        // and one for nonsense finds none
        activity.onBackPressed();
        MainScreen.idle(500);
        pb.mSearchView.setQuery("xyzzy", true);
        MainScreen.idle(500);
        found = fm.findFragmentByTag(PBSearchResultFragment.class.getSimpleName());
        assertEquals(0, ((ListView) found.getView().findViewById(R.id.listViewSection)).getAdapter().getCount());
        // With no results, the no-records view is shown.
        assertTrue(found.getView().findViewById(R.id.noRecords).isShown());
    }

    @Test
    public void phraseLinkedFromATranslationOpensAndWithoutRecordingIsSpoken() {
        PhraseBookSteps.installBuiltIn(app);
        // "One ticket, please." has no recording on this device; the device has a Russian voice
        assertTrue(new File(PhraseBookHelper.getAudioDirectory(app), "pbaudio_en_ru/8.mp3").delete());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        TRRUActivity activity = MainScreen.startBehindGate();
        TranslatorFragment translator = (TranslatorFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DRAWER_MENU_CMD.TRANSLATOR.toString());

        // the phrasebook link in a translation (PromtJavaScript.showPhraseBookItem)
        translator.showPhraseBookItem(8, "en", "ru");
        MainScreen.idle(500);
        PBFragment pb = (PBFragment) activity.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.PHRASEBOOK.toString());
        Fragment shown = pb.getChildFragmentManager().findFragmentByTag(PBPhraseFragment.class.getSimpleName());
        assertTrue(shown.isVisible());
        View phrase = shown.getView();
        assertEquals("One ticket, please.", text(phrase, R.id.source));
        // The phrase's caption is its subsection, while the activity title is its top-level
        // section.
        assertEquals("Transport", text(phrase, R.id.caption));
        assertEquals("Travel", activity.getTitle().toString());

        // With no recording, Speak falls back to the speech engine and reads the translation in
        // Russian.
        phrase.findViewById(R.id.labelSpeak).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Один билет, пожалуйста.", tts.getLastSpokenText());
        assertEquals("ru", tts.getCurrentLanguage().getLanguage());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheSectionsAndTheFirstSectionShowSideBySide() {
        PhraseBookSteps.installBuiltIn(app);
        TRRUActivity activity = MainScreen.startBehindGate();
        PBFragment pb = open(activity, null);
        assertTrue(pb instanceof PBTabletFragment2);
        FragmentManager fm = pb.getChildFragmentManager();
        // The section list goes into its own pane. The first section opens in the other pane
        // without any click.
        assertEquals(R.id.layoutSectionList, fm.findFragmentByTag("PBRootFragment").getId());
        MainScreen.idle(500);
        Fragment section = fm.findFragmentByTag(PBSectionFragment.class.getSimpleName());
        assertEquals(R.id.layoutSection, section.getId());
        assertTrue(section.isVisible());
        assertEquals(5, ((ListView) section.getView().findViewById(R.id.listViewSection)).getAdapter().getCount());
        assertEquals("Greetings", text(pb.getView(), R.id.txtPhraseCaption));
    }

    @Test
    @Config(application = FIFAApplication.class)
    public void aScreenRestoredWithASectionOpenDoesNotBringBackPagesWithoutTheirSection() {
        // the version whose main screen keeps its state
        PhraseBookSteps.installBuiltIn(app);
        ActivityController<FIFAActivity> controller = Robolectric.buildActivity(FIFAActivity.class);
        // The theme is set before setup so the activity is created with it.
        controller.get().setTheme(com.talsafen.pmtappfree.R.style.AppTheme_NoActionBar);
        controller.setup();
        MainScreen.idle(1000);
        PBFragment pb = open(controller.get(), null);
        ((ListView) pb.getChildFragmentManager().findFragmentByTag("PBRootFragment").getView().findViewById(R.id.listSections))
                .performItemClick(null, 1, 1);
        MainScreen.idle(500);
        assertNotNull(pb.getChildFragmentManager().findFragmentByTag(PBPagedFragment.class.getSimpleName()));

        Bundle state = new Bundle();
        // State is saved while the screen is torn down, then handed to a new activity's create and
        // postCreate as on a real restore.
        controller.pause().saveInstanceState(state).stop().destroy();
        ActivityController<FIFAActivity> restored = Robolectric.buildActivity(FIFAActivity.class);
        restored.get().setTheme(com.talsafen.pmtappfree.R.style.AppTheme_NoActionBar);
        restored.create(state).start().postCreate(state).resume().visible();
        MainScreen.idle(1000);
        // The restored screen must still be running and not finishing.
        assertFalse(restored.get().isFinishing());
    }

    /** The drawer's PHRASEBOOK, with the intent the program passes, until its sections show. */
    private static PBFragment open(PMTProjActivityBase activity, Intent intent) {
        // The intent is passed on to the drawer click unchanged.
        activity.onDrawerMenuItemClick(DRAWER_MENU_CMD.PHRASEBOOK, intent);
        MainScreen.idle(500);
        PBFragment pb = (PBFragment) activity.getSupportFragmentManager().findFragmentByTag(DRAWER_MENU_CMD.PHRASEBOOK.toString());
        FragmentManager fm = pb.getChildFragmentManager();
        // Waits until the root section list both exists and is visible before returning.
        MainScreen.waitFor("the sections", () -> fm.findFragmentByTag("PBRootFragment") != null
                && fm.findFragmentByTag("PBRootFragment").isVisible(), 10);
        return pb;
    }

    private static String name(ListView list, int i) {
        // Builds a fresh row view for position i and reads its section name.
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.section_name)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

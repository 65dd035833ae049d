/*
 * Builds a tiny English-Russian offline dictionary in the cache's download folder and reads it
 * back the way the app does. The data is SQLite files with encrypted words plus a config.xml that
 * lists them. `install` must succeed before any query, and PMTApplication.getOfflineDictionary
 * then opens what was installed. closeOfflineDictionary runs before and after each test, so every
 * get opens the files anew instead of reusing an earlier handle. One test checks a lookup with
 * genders and dictionary names, plus the reverse lookup; the other checks refusal after the device
 * id changes.
 */
package com.talsafen.promtservicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.talsafen.content.engine.LanguagePackInfo;
import com.talsafen.content.engine.OfflineDictionaryController;
import com.talsafen.content.engine.OfflineDirectionInfo;
import com.talsafen.offlinelib.PMTApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J4: a small en-ru dictionary built here (words encrypted with the app's Crypter), installed by
 * OfflineDictionaryController and read through PMTApplication.getOfflineDictionary, as the app does.
 * "house" has two translations: дом (masculine, general dictionary) and здание (neuter, dictionary 2);
 * ru-en gives дом house.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDictionary2Test {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The word and form columns hold this Crypter's output, not plain text.
     */
    private final Crypter crypter = new Crypter();
    private File download;

    @Before
    public void setUp() throws Exception {
        PMTApplication.closeOfflineDictionary();
        download = new File(app.getCacheDir(), "download");
        download.mkdirs();
        // Each language file has WORD rows and FORM rows, and FORM rows point at a WORD through
        // word_id and carry a hash of the form. The tables must exist before `word` inserts into
        // the same file.
        db("lang_en.bin", "CREATE TABLE WORD (_id INTEGER PRIMARY KEY, word BLOB, transcription BLOB, psp INTEGER, gender INTEGER, forvo INTEGER)",
                "CREATE TABLE FORM (word_id INTEGER, hash INTEGER, form BLOB)");
        word("lang_en.bin", 1, "house", 0);
        db("lang_ru.bin", "CREATE TABLE WORD (_id INTEGER PRIMARY KEY, word BLOB, transcription BLOB, psp INTEGER, gender INTEGER, forvo INTEGER)",
                "CREATE TABLE FORM (word_id INTEGER, hash INTEGER, form BLOB)");
        word("lang_ru.bin", 1, "дом", 1);
        // Gender 1 is the value the test reads back as "m".
        word("lang_ru.bin", 2, "здание", 3);
        // Rows are (source word id, target word id, dictionary id): house maps to дом in
        // dictionary 1 and to здание in dictionary 2.
        db("dir_en_ru.bin", "CREATE TABLE TRANSLATION (src INTEGER, tgt INTEGER, dict INTEGER)",
                "INSERT INTO TRANSLATION VALUES (1, 1, 1)", "INSERT INTO TRANSLATION VALUES (1, 2, 2)");
        db("dir_ru_en.bin", "CREATE TABLE TRANSLATION (src INTEGER, tgt INTEGER, dict INTEGER)",
                "INSERT INTO TRANSLATION VALUES (1, 1, 1)");
        // Only dictionary 2 has a row, so its English name "Building" is expected, while
        // dictionary 1 is expected to give "".
        db("dicts.bin", "CREATE TABLE DICTIONARY (_id INTEGER PRIMARY KEY, en TEXT, ru TEXT)",
                "INSERT INTO DICTIONARY VALUES (2, 'Building', 'Строительство')");
        // Each listed file gets a Type of LANGUAGE, DIRECTION or DICTIONARY and its language tags;
        // Size and Zipped are fixed at 1.
        String files = file("lang_en.bin", "LANGUAGE", "<Lang>en</Lang>") + file("lang_ru.bin", "LANGUAGE", "<Lang>ru</Lang>")
                + file("dir_en_ru.bin", "DIRECTION", "<LangSrc>en</LangSrc><LangTgt>ru</LangTgt>")
                + file("dir_ru_en.bin", "DIRECTION", "<LangSrc>ru</LangSrc><LangTgt>en</LangTgt>") + file("dicts.bin", "DICTIONARY", "");
        Files.write(new File(download, "config.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><OfflineDictionary>"
                + "<Version>1</Version><Date>2024-01-01</Date><BaseURL>http://127.0.0.1/dict</BaseURL>" + files
                + "</OfflineDictionary>").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        PMTApplication.closeOfflineDictionary();
    }

    private void install() {
        LanguagePackInfo pack = new LanguagePackInfo("dict", "en_ru");
        OfflineDirectionInfo enRu = new OfflineDirectionInfo("en", "ru");
        enRu.setDictionary(true);
        pack.setOfflineDirs(Collections.singletonList(enRu));
        // Asserting here stops a failed install at once, rather than at the first query.
        assertTrue(OfflineDictionaryController.install(app, download, pack));
    }

    @Test
    public void installedDictionaryTranslatesAWord() throws Exception {
        install();

        IOfflineDictionary.Direction dir = new IOfflineDictionary.Direction(Slid.English.Id(), Slid.Russian.Id());
        // Surrounding spaces and a capital letter are expected to be ignored, since the entry
        // found is "house".
        ArrayList<WordInfo> words = PMTApplication.getOfflineDictionary().translate(" House ", dir);
        WordInfo house = words.get(0);
        assertEquals("house", house.getWord());
        assertEquals(Arrays.asList("дом", "здание"), house.getTranslations());
        assertEquals("m", house.getTrWordGender("дом"));
        assertEquals("", house.getTrWordDict("дом"));
        assertEquals("Building", house.getTrWordDict("здание"));

        // a Russian word asked in the en-ru direction is looked up the other way round
        WordInfo dom = PMTApplication.getOfflineDictionary().translate("Дом", dir).get(0);
        assertEquals(Arrays.asList("house"), dom.getTranslations());
        assertEquals(Slid.Russian.Id(), dir.srcLang);
    }

    @Test
    public void aDictionaryInstalledOnAnotherDeviceIsRefused() throws Exception {
        install();
        // Changes ANDROID_ID after install, and closing the dictionary makes the next get open the
        // files under the new id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
        PMTApplication.closeOfflineDictionary();
        try {
            PMTApplication.getOfflineDictionary().translate("house", new IOfflineDictionary.Direction(Slid.English.Id(), Slid.Russian.Id()));
            fail("the files are bound to the device that installed them");
        } catch (Exception expected) {
            // Only the message is checked, so any Exception type carrying "Can not open database"
            // passes.
            assertEquals("Can not open database", expected.getMessage());
        }
    }

    /**
     * Opens or creates the file, runs the statements in the order given and closes it; a failing
     * statement throws, leaving the database unclosed.
     */
    private void db(String name, String... sql) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(download, name), null);
        for (String s : sql)
            db.execSQL(s);
        db.close();
    }

    private void word(String name, int id, String word, int gender) throws Exception {
        int hash = 0;
        // The hash folds the UTF-16 chars of the word in an int that wraps on overflow: "ab" gives
        // 33*97+98 = 3299, and Cyrillic letters use their code units.
        for (char c : word.toCharArray())
            hash = 33 * hash + c; // FORM.hash, as the dictionary data stores it
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(download, name), null);
        ContentValues w = new ContentValues();
        w.put("_id", id);
        // The same encrypted text goes into WORD.word and FORM.form. transcription is left null,
        // and psp and forvo are fixed at 1.
        w.put("word", crypter.encrypt(word));
        w.put("psp", 1);
        w.put("gender", gender);
        w.put("forvo", 1);
        db.insert("WORD", null, w);
        ContentValues f = new ContentValues();
        f.put("word_id", id);
        f.put("hash", hash);
        f.put("form", crypter.encrypt(word));
        db.insert("FORM", null, f);
        db.close();
    }

    /**
     * Builds one <File> entry of config.xml; `langs` is inserted as raw XML, so it may hold one or
     * two tags or be empty.
     */
    private String file(String name, String type, String langs) {
        return "<File><Name>" + name + "</Name><Size>1</Size><Zipped>1</Zipped><Type>" + type + "</Type>" + langs + "</File>";
    }
}

package com.talsafen.content.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import localserver.LocalServer;
import localserver.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The store's parsers on the local stand-in server's answers: the catalogue, a direction's
 * config.xml and the dictionary config.xml, and the pack sizes worked out from them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentConfigParsersTest {
    private String catalogue;

    @Before
    public void setUp() throws Exception {
        catalogue = LocalServer.catalogueUrl(TestServer.start());
    }

    private static void parse(String url, DefaultHandler handler) throws Exception {
        // as LanguagePackHelper's parsers: namespace-aware, so the handlers see localName
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        PMTUtils.executeContentTry(url, "GET", factory.newSAXParser(), handler);
    }

    private LanguagePackInfoHandler readCatalogue() throws Exception {
        LanguagePackInfoHandler handler = new LanguagePackInfoHandler(3, "google", "en", catalogue);
        parse(catalogue, handler);
        assertTrue(handler.isOk());
        return handler;
    }

    @Test
    public void catalogueGivesPacksWithTheirParts() throws Exception {
        LanguagePackInfoHandler handler = readCatalogue();
        List<LanguagePackInfo> packs = handler.getLanguagePacks();
        assertEquals(2, packs.size());
        for (LanguagePackInfo pack : packs) {
            // a pack: a direction and its reverse, each with its folder on the server
            List<OfflineDirectionInfo> dirs = pack.getOfflineDirs();
            assertEquals(2, dirs.size());
            OfflineDirectionInfo there = dirs.get(0), back = dirs.get(1);
            assertEquals(pack.getCode(), there.getSource() + "-" + there.getTarget());
            assertEquals(there.getSource(), back.getTarget());
            assertEquals("1.0.0", there.getVersion());
            assertTrue(there.getUrl().startsWith("http://127.0.0.1:"));
            assertTrue(pack.getFlagImgURL().endsWith("/flags/" + pack.getCode() + ".png"));
            // the phrasebook goes to its own direction only, OCR data to each source language
            assertEquals(there.getTarget(), there.getPhraseBook().getTarget());
            assertNull(back.getPhraseBook());
            assertEquals(there.getSource(), there.getOcrData().getId());
            assertEquals(back.getSource(), back.getOcrData().getId());
        }
        assertEquals("1.0.0", handler.getDictionaryFileURL().getVersion());
    }

    @Test
    public void configsGiveFilesAndPackSizes() throws Exception {
        LanguagePackInfoHandler handler = readCatalogue();
        LanguagePackInfo pack = handler.getLanguagePacks().get(0);
        float size = 0;
        long zipped = 0;
        for (OfflineDirectionInfo dir : pack.getOfflineDirs()) {
            OfflineDirectionConfigHandler config = new OfflineDirectionConfigHandler(dir);
            parse(dir.getUrl() + "/config.xml", config);
            assertTrue(config.isOk());
            dir.setFiles(config.getFiles());
            // the folder the engine knows the direction by: the two languages' prefixes
            assertEquals(Slid.FromRFCPrefix(dir.getSource()).Prefix() + Slid.FromRFCPrefix(dir.getTarget()).Prefix(), dir.getDirCode());
            for (FileInfo file : dir.getFiles()) {
                assertTrue(file.getFileSize() > 0 && file.getZipFileSize() > 0);
                size += file.getFileSize();
                zipped += file.getZipFileSize();
            }
        }
        // unpacked sizes come in MB, zipped ones in bytes; the pack shows both in MB
        assertEquals(size, pack.getFilesSize(), 1e-6);
        assertEquals(zipped / 1048576f, pack.getZipFilesSize(), 1e-6);

        // the dictionary config keeps the files of this pack's languages and directions
        String dictUrl = handler.getDictionaryFileURL().getUrl();
        OfflineDictionaryConfigHandler dict = new OfflineDictionaryConfigHandler(Collections.singletonList(pack));
        parse(dictUrl + "/config.xml", dict);
        assertTrue(dict.isOk());
        List<String> names = new ArrayList<>();
        float edSize = 0;
        OfflineDirectionInfo there = pack.getOfflineDirs().get(0), back = pack.getOfflineDirs().get(1);
        for (OfflineDictionaryConfigHandler.DictFileInfo file : dict.getFiles()) {
            names.add(file.getFileName());
            // the shared file is split between the pack's two directions
            edSize += file.getFileType().equals(OfflineDictionaryInfo.TYPE_DICTIONARY) ? file.getFileSize() / 2 : file.getFileSize();
        }
        Collections.sort(names);
        List<String> expected = new ArrayList<>();
        Collections.addAll(expected, "dicts.bin", "dir_" + there + ".bin", "dir_" + back + ".bin",
                "lang_" + there.getSource() + ".bin", "lang_" + back.getSource() + ".bin");
        Collections.sort(expected);
        assertEquals(expected, names);

        OfflineDictionaryInfo info = new OfflineDictionaryInfo(handler.getDictionaryFileURL());
        info.setFiles(dict.getFiles());
        assertTrue(info.loadInfo(pack));
        assertTrue(there.hasDictionary() && back.hasDictionary());
        assertEquals(edSize, pack.getEdFilesSize(), 1e-6);
        assertNotNull(info.getFiles(pack));
        assertEquals(5, info.getFiles(pack).size());
    }
}

/*
 * Round-trips a dialog list through DialogTranslatorCache's save and load in Robolectric's
 * application context. It checks that both sides' fields survive, that a save over its limit keeps
 * only the newest entries, and that a hand-written dt.cache file loses an entry with an unknown
 * side while a truncated file loads as an empty list.
 */
package com.talsafen.offlinelib.dialog_translator;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The dialog list on disk (dt.cache in the cache folder), which the page reloads when opened. */
@RunWith(RobolectricTestRunner.class)
public class DialogTranslatorCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsBothSidesAndOnlyTheNewestPhrasesWithinTheLimit() {
        // Before anything is saved, load returns an empty list rather than failing.
        assertEquals(0, DialogTranslatorCache.load(context).size());

        DialogTranslatorCache cache = new DialogTranslatorCache();
        // Even i gives a First item and odd i a Second one, so item 5 is a Second item whose short
        // translation is "t5".
        for (int i = 0; i < 6; i++)
            cache.add(DTItem.Create("s" + i, "t" + i, "t" + i, 262145, "General", i % 2 == 0 ? DTItemType.First : DTItemType.Second));
        DialogTranslatorCache.save(context, cache, 100);
        DialogTranslatorCache loaded = DialogTranslatorCache.load(context);
        assertEquals(6, loaded.size());
        assertEquals(DTItemType.Second, loaded.get(5).type);
        assertEquals("t5", loaded.get(5).short_translation);
        assertEquals(262145, loaded.get(5).dirId);

        // over the limit the oldest go first (the count written is limit - 1)
        DialogTranslatorCache.save(context, cache, 4);
        // With a limit of 4, three entries are written, and they are the newest three of the six:
        // s3, s4 and s5.
        assertEquals(list("s3", "s4", "s5"), sources(DialogTranslatorCache.load(context)));
    }

    @Test
    public void anEntryWithoutAKnownSideIsDroppedAndABrokenFileGivesAnEmptyList() throws Exception {
        // "Third" names no DTItemType side, so load skips that entry and keeps the other two in
        // their order.
        write("[{\"source\":\"a\",\"short_translation\":\"b\",\"dirId\":262145,\"type\":\"First\"},"
                + "{\"source\":\"x\",\"type\":\"Third\"},"
                + "{\"source\":\"c\",\"short_translation\":\"d\",\"dirId\":65540,\"type\":\"Second\"}]");
        assertEquals(list("a", "c"), sources(DialogTranslatorCache.load(context)));

        // The JSON breaks off mid-object.
        write("[{\"source\":");
        assertEquals(0, DialogTranslatorCache.load(context).size());
    }

    private void write(String json) throws Exception {
        // The file name and folder must match the ones load reads, or the test would exercise
        // nothing.
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "dt.cache"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<String> sources(DialogTranslatorCache cache) {
        List<String> sources = new ArrayList<>();
        for (int i = 0; i < cache.size(); i++)
            sources.add(cache.get(i).source);
        return sources;
    }

    private static List<String> list(String... values) {
        return java.util.Arrays.asList(values);
    }
}

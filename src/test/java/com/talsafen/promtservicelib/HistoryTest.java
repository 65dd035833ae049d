/*
 * Tests the History singleton as a bounded queue without duplicates: oldest entry at the head,
 * newest at the tail. setUp makes AsyncTask work run at once and clears the store, so each test
 * starts empty. `element` builds a complete English-to-Russian entry, and `keys` reduces a
 * collection to its keys in iteration order. The first test covers ordering, the limit, removal by
 * index and clearing, checked through getElements and read. The second test checks that an
 * ampersand in the URL and an empty translation come back unchanged.
 */
package com.talsafen.promtservicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * J5: the history store as TranslatorFragment fills it (History.get().add with the screen's limit)
 * and HistoryFragment reads it (the tail is the newest entry).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // saves are written at once
        // History.get() returns the same object across tests, so entries left by an earlier test
        // would otherwise remain.
        History.get().clear(ctx);
    }

    static HistoryElement element(String key, String translation, boolean word) {
        HistoryElement he = new HistoryElement();
        he.key = key;
        he.short_translation = translation;
        he.translation = "<html><body>" + translation + "</body></html>";
        he.url = "http://127.0.0.1/t/er/General/" + Uri.encode(key);
        he.srcId = Slid.English.Id();
        he.trgId = Slid.Russian.Id();
        he.template = "General";
        he.provider = "";
        he.word = word;
        he.favorite = false;
        return he;
    }

    private static List<String> keys(Collection<HistoryElement> q) {
        List<String> keys = new ArrayList<>();
        for (HistoryElement he : q)
            keys.add(he.key);
        return keys;
    }

    @Test
    public void keepsTheNewestWithinTheLimitAndSurvivesARestart() {
        History h = History.get();
        h.add(ctx, element("house", "дом", true), 3);
        h.add(ctx, element("I love you", "я люблю тебя", false), 3);
        h.add(ctx, element("salt & bread", "соль & хлеб", false), 3);
        h.add(ctx, element("house", "дом", true), 3);      // a repeat moves to the newest place
        h.add(ctx, element("good day", "хороший день", false), 3); // the limit drops the oldest
        assertEquals(Arrays.asList("salt & bread", "house", "good day"), keys(h.getElements(ctx)));

        // Index 0 is the head, so index 1 is "house" here. The assertion expects true when an
        // entry is removed.
        assertTrue(h.remove(ctx, 1));
        assertEquals(Arrays.asList("salt & bread", "good day"), keys(h.read(ctx)));
        // peek() gives the head, the oldest entry left.
        assertEquals("соль & хлеб", h.read(ctx).peek().short_translation);

        h.clear(ctx);
        assertTrue(h.getElements(ctx).isEmpty());
        assertTrue(h.read(ctx).isEmpty());
    }

    @Test
    public void anAmpersandInTheUrlOrAnEmptyTranslationLosesNoEntry() {
        History h = History.get();
        HistoryElement house = element("house", "дом", true);
        // A raw query string with & and =, unescaped, checks that the stored URL is not split on
        // them.
        house.url = "http://127.0.0.1/t?dir=er&tpl=General";
        h.add(ctx, house, 3);
        // An empty short translation, whose full translation is just "<html><body></body></html>".
        h.add(ctx, element("ok", "", true), 3);
        h.add(ctx, element("good day", "хороший день", false), 3);
        Queue<HistoryElement> read = h.read(ctx);
        assertEquals(Arrays.asList("house", "ok", "good day"), keys(read));
        // The head is house, and its URL must read back character for character.
        assertEquals(house.url, read.peek().url);
    }
}

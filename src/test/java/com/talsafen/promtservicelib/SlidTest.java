package com.talsafen.promtservicelib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The direction ids every job passes around: the connector's dirCode (Slid prefixes, "[..]" for
 * longer ones, "j" for Japanese) and the RFC markers of favourites, dictionaries and phrasebooks
 * must lead back to the same languages.
 */
public class SlidTest {

    @Test
    public void everyLanguagePairSurvivesItsCodes() {
        for (Slid s : Slid.values())
            for (Slid t : Slid.values()) {
                if (s == Slid.Unknown || t == Slid.Unknown || t == Slid.Auto)
                    continue;
                int dir = Slid.MakeDirId(s, t);
                String code = TranslateRuConnector.getStringDirId(dir);
                assertEquals(code, dir, BaseConnector.getIntDirId(code));
                assertEquals(code, s, Slid.GetSource(code));
                assertEquals(code, t.Id(), BaseConnector.getTargetCode(dir));
                if (s != Slid.Auto)
                    assertEquals(s + "-" + t, dir, Slid.MakeDirId(Slid.FromRFCPrefix(PMTUtils.getLangMarker(s.Id())),
                            Slid.FromRFCPrefix(PMTUtils.getLangMarker(t.Id()))));
            }
    }
}

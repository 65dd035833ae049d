package com.talsafen.promtservicelib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LineBreakerTest {

    @Test
    public void joinsBrokenLinesAndKeepsParagraphBreaks() {
        String pasted = "The quick brown fox jumps\nover the lazy dog.\n\nA second paragraph\nends here.";
        assertEquals("The quick brown fox jumps over the lazy dog.\n\nA second paragraph ends here.",
                LineBreaker.Convert(pasted));
    }

    @Test
    public void emptyTextGivesEmptyString() {
        assertEquals("", LineBreaker.Convert(""));
    }
}

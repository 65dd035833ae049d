/*
 * Unit tests of LineBreaker.Convert with no Android runtime. Single newlines inside a paragraph
 * become spaces and a blank line between paragraphs is kept. A hyphen at a line end joins the word
 * with no space, keeping the hyphen. A line starting with & or ( is joined with a space, and empty
 * input gives an empty string.
 */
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
    public void joinsAHyphenatedWordAndLinesThatGoOnWithAMark() {
        assertEquals("This is a well-known rule of thumb.", LineBreaker.Convert("This is a well-\nknown rule of thumb."));
        assertEquals("Salt, pepper & other spices are used here.", LineBreaker.Convert("Salt, pepper\n& other spices are used here."));
        assertEquals("The price is shown in the list (see the table below for it).",
                LineBreaker.Convert("The price is shown in the list\n(see the table below for it)."));
    }

    @Test
    public void emptyTextGivesEmptyString() {
        assertEquals("", LineBreaker.Convert(""));
    }
}

/*
 * Holds one clipboard translation: display text, direction prefix, word flag, and the connector's
 * unprocessed result, which stays empty when the three-argument constructor is used.
 */
package com.talsafen.services;

public class ClipboardTranslateResult {
    public String translation;
    public String prefix;

    public Boolean isWord;
    public String raw_translation = "";

    public ClipboardTranslateResult(String a_translation, String a_prefix, Boolean a_isWord,
                                    String a_raw_translation) {
        this(a_translation, a_prefix, a_isWord);
        raw_translation = a_raw_translation;
    }

    public ClipboardTranslateResult(String a_translation, String a_prefix, Boolean a_isWord) {
        translation = a_translation;
        prefix = a_prefix;
        isWord = a_isWord;
    }
}

package com.talsafen.promtservicelib;

import java.util.Date;

/**
 * One translation as the connectors return it and as TranslationCache keeps it.
 */
public class TranslateTextResult {
	public String translation;
	public boolean isWord;
	/**
	 * The whole service reply, kept for the word article.
	 */
	public String raw_translation;
	/**
	 * When the text was translated; the cache drops entries older than a day.
	 */
	public Date translationDate;

	public TranslateTextResult() {
	}
}

package com.talsafen.promtservicelib;

/**
 * One phrase of a phrasebook with its translation and both transcriptions.
 */
public class PhraseBookItem {
	private int id;
	private String phrase;
	private String phraseTranscription;
	private String translation;
	private String translationTranscription;
	private PhraseBook.Lang lang;
	/**
	 * Whether a recording of the phrase exists: 0 not checked yet, 1 yes, 2 no. Screens fill it in
	 * on first display.
	 */
	private byte isAudio = 0;

	public PhraseBookItem(int id, String phrase, String phraseTranscription, String translation,
			String translationTranscription, PhraseBook.Lang lang) {
		this.id = id;
		this.phrase = phrase;
		this.phraseTranscription = phraseTranscription;
		this.translation = translation;
		this.translationTranscription = translationTranscription;
		this.lang = lang;
	}

	public int getId() {
		return id;
	}

	public String getPhrase() {
		return phrase;
	}

	public String getTranslation() {
		return translation;
	}

	/**
	 * How the translation is pronounced, written for a reader of the source language.
	 */
	public String getTranscription() {
		return translationTranscription;
	}

	public PhraseBook.Lang getLang() {
		return lang;
	}

	public byte getIsAudio() {
		return isAudio;
	}

	public void setIsAudio(byte isAudio) {
		this.isAudio = isAudio;
	}
}

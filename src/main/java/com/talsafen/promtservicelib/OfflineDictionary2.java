/*
 * Translates words with dictionaries split across several SQLite databases, all obtained from the
 * installation: one per language for headwords, one per language pair for translation links, and a
 * shared one for dictionary names. translate normalizes the word and calls searchWords on the
 * source language, swapping the caller's Direction if nothing matches. translateWords then follows
 * TRANSLATION rows from the direction database to target words in the target-language database and
 * labels them from the dictionary database. Word text is encrypted, so matches are found by hash
 * and confirmed by comparing encrypted bytes.
 */
package com.talsafen.promtservicelib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import lombok.SneakyThrows;

public class OfflineDictionary2 implements IOfflineDictionary {
	
	/**
	 * Decrypted headword. lang is not read from the row; it is filled from the language whose
	 * database was searched.
	 */
	private class Word {
		public int id;
		public String word;
		public String transcription;
		public int psp;
		public int gender;
		public int lang;
		public boolean useForvo;
		public Word(int id, String word, String transcription, int psp, int gender, boolean useForvo, int lang) {
			super();
			this.id = id;
			this.word = word;
			this.transcription = transcription;
			this.psp = psp;
			this.gender = gender;
			this.useForvo = useForvo;
			this.lang = lang;
		}
	}

	protected OfflineDictionary2Installation installation; 
	private Crypter crypter = new Crypter();
	private boolean forvoEnabled = true;

	public OfflineDictionary2(OfflineDictionary2Installation installation) {
		super();
		this.installation = installation;
	}

	@SneakyThrows
	private ArrayList<Word> searchWords(String word, Integer lang) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		int hash = getHash(word);
		SQLiteDatabase database = installation.getLanguageDB(lang);
		if (database == null) throw new Exception("Can not open database");
		Cursor cursor = database.rawQuery("SELECT WORD._id, WORD.word, WORD.transcription, WORD.psp, WORD.gender, WORD.forvo, FORM.form FROM FORM, WORD WHERE FORM.hash = ? AND WORD._id = FORM.word_id;", new String[] {String.valueOf(hash)});
		byte[] words = crypter.encrypt(word);
		ArrayList<Word> result = null;
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			if (Arrays.equals(words, cursor.getBlob(6))) {
				if (result == null) result = new ArrayList<Word>();
				String transcription = null;
				if (!cursor.isNull(2))
					transcription = crypter.decrypt(cursor.getBlob(2));
				Word w = new Word(cursor.getInt(0), crypter.decrypt(cursor.getBlob(1)), transcription, cursor.getInt(3), cursor.getInt(4), cursor.getInt(5) == 1, lang);
				result.add(w);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}
	
	/**
	 * For each source word, the direction, target-language and dictionary databases must all open,
	 * or a plain Exception is thrown. Each TRANSLATION target id is looked up separately in the
	 * target-language database, and ids with no WORD row there are skipped. Source words without
	 * translations are dropped, and null is returned when none remain.
	 */
	@SneakyThrows
	private ArrayList<WordInfo> translateWords(ArrayList<Word> words, int srcLang, int tgtLang) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		ArrayList<WordInfo> result = null;
		for(Word word : words) {
			WordInfo info = new WordInfo();
			info.putWord(word.word);
			info.putPS(String.valueOf(word.psp));
			info.putOffline(true);
			info.putForvo(forvoEnabled && word.useForvo);
			info.putWordLocale(String.valueOf(srcLang));
			info.putWordTranslateLocale(String.valueOf(tgtLang));
			if (word.transcription != null) info.putTranscription(word.transcription);
			// Gender 0 maps to an empty label, so source info is added only for non-zero genders.
			if (word.gender != 0)
				info.putSrcInfo(getGender(word.gender)); 
			
			SQLiteDatabase database = installation.getDirectionDB(srcLang, tgtLang);
			if (database == null) throw new Exception("Can not open database");
			SQLiteDatabase langdatabase = installation.getLanguageDB(tgtLang);
			if (langdatabase == null) throw new Exception("Can not open database");
			SQLiteDatabase dictdatabase = installation.getDictDB();
			if (dictdatabase == null) throw new Exception("Can not open database");
			Cursor cursor = null;
			Cursor cursor1 = null;
			// The finally blocks close each cursor even when a query or decryption fails mid-loop.
			// cursor1 is opened for every TRANSLATION row and closed at the end of that row.
			try {
				cursor = database.rawQuery("SELECT TRANSLATION.tgt, TRANSLATION.dict FROM TRANSLATION WHERE TRANSLATION.src = ?;", new String[] {String.valueOf(word.id)});
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					try {
						cursor1 = langdatabase.rawQuery("SELECT WORD.word, WORD.gender FROM WORD WHERE WORD._id = ?;", new String[] {String.valueOf(cursor.getInt(0))});
						if (cursor1.moveToFirst()) {
							String translation = crypter.decrypt(cursor1.getBlob(0));
							info.putTranslation(translation);
							info.putTrWordGender(translation, getGender(cursor1.getInt(1)));
							// Dictionary id 1 gets no label. Other ids are looked up and take the
							// ru column when the locale language is Russian, and the en column
							// otherwise.
							if(cursor.getInt(1) != 1) { 
								Cursor cursor2 = null;
								try {
									cursor2 = dictdatabase.rawQuery("SELECT DICTIONARY.en, DICTIONARY.ru FROM DICTIONARY WHERE DICTIONARY._id = ?;", new String[] {String.valueOf(cursor.getInt(1))});
									if (cursor2.moveToFirst()) {
										info.putTrWordDict(translation, cursor2.getString(PMTUtils.getLocaleLang() == Slid.Russian.Id() ? 1 : 0));
									}
								} finally {
									if (cursor2 != null) cursor2.close();
								}
							}
						}
					} finally {
						if (cursor1 != null) cursor1.close();
					}
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) cursor.close();
			}
				
			if (info.getTranslations().size() > 0) {
				if (result == null) result = new ArrayList<WordInfo>();
				result.add(info);
			}
		}
		return result;
	}
	
	private static String getGender(int gender) {
		// NEUTRAL      = 0,
		// MASCULINE    = 1,
		// FEMININE     = 2,
		// NEUTER       = 3,
		// PLURAL       = 4
		String result = new String();
		switch(gender) {
		case 0: result = "";
			break;
		case 1: result = "m";
			break;
		case 2: result = "f";
			break;
		case 3: result = "n";
			break;
		case 4: result = "pl";
			break;
		}
		return result;
	}
	
	/**
	 * Computes 33*result + c for each character, with int wraparound. "ab" gives 97, then 97*33+98
	 * = 3299.
	 */
	private static int getHash(String s)
    {
		int result = 0;
        for(int i=0; i < s.length(); i++)
        	result += result * 31 + result + s.charAt(i);
        return result;
    }

	@Override
	public void enableForvo(boolean state) {
		forvoEnabled = state;
	}

	@Override
	public ArrayList<WordInfo> translate(String word, Direction direction) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		word = word.trim().toLowerCase();
		if (direction.srcLang < 0 || direction.tgtLang < 0) return null;
		//TODO неизвестный язык как искать???
		if (direction.srcLang == 0) return null;
		ArrayList<Word> src = searchWords(word, direction.srcLang);
		// On a miss, the caller's Direction is swapped in place and the word is retried in the
		// other language. translateWords then receives the swapped pair, which selects the reverse
		// direction database.
		if (src == null) {
			int tmp = direction.srcLang;
			direction.srcLang = direction.tgtLang;
			direction.tgtLang = tmp;
			src = searchWords(word, direction.srcLang);
		}
		if (src == null) return null;
		
		return translateWords(src, direction.srcLang, direction.tgtLang);
	}

}

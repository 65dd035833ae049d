/*
 * Looks up words in one encrypted SQLite dictionary and turns the matches into translation
 * entries. translate normalizes the input and calls searchWords for the source language; if
 * nothing matches, it swaps the caller's Direction and searches again. translateWords then queries
 * each hit's translations and fills WordInfo records. Stored text is encrypted, so rows are
 * narrowed by an integer hash and confirmed by comparing encrypted bytes. The Crypter, the
 * forvoEnabled flag and the installation's database are shared by every lookup.
 */
package com.talsafen.promtservicelib;

import android.database.Cursor;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OfflineDictionary1 implements IOfflineDictionary {

	/**
	 * Wraps one AES cipher in CFB8 mode without padding, so output is as long as input. Every call
	 * re-initializes the cipher with the same key and IV, which makes encryption deterministic:
	 * the same string always yields the same bytes. searchWords relies on this to compare an
	 * encrypted query with stored blobs.
	 */
	static class Crypter {
		// placeholder for the 256-bit dictionary key
		byte[] key = new byte[32];
	    private SecretKeySpec keySpec;
	    private Cipher cipher; 
		private byte[] iv = new byte[] {
        		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15  
        };
	    
		public Crypter() {
			super();
	        try {  
		        keySpec = new SecretKeySpec(key, "AES");
	        	cipher = Cipher.getInstance("AES/CFB8/NoPadding");  
	        } catch (Exception e) {  
	        }
		}

		/**
		 * Re-initializing before doFinal resets the cipher state, so each blob is decrypted on its
		 * own, independent of earlier calls. The plaintext bytes are then decoded as UTF-8.
		 */
		public String decrypt(byte data[]) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
			return new String(cipher.doFinal(data), "UTF8");
		}
		
		public byte[] encrypt(String data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			return cipher.doFinal(data.getBytes("UTF8"));
		}
	}
	/**
	 * One decrypted headword row. id is the WORD._id that translateWords uses to find
	 * translations, and lang is the row's language id.
	 */
	private class Word {
		public int id;
		public String word;
		public String transcription;
		public int psp;
		public int lang;
		public boolean useForvo;
		public Word(int id, String word, String transcription, int psp, int gender, boolean useForvo, int lang) {
			super();
			this.id = id;
			this.word = word;
			this.transcription = transcription;
			this.psp = psp;
			this.useForvo = useForvo;
			this.lang = lang;
		}
	}

	private OfflineDictionary1Installation installation; 
	private Crypter crypter = new Crypter();
	/**
	 * Combined with each word's own forvo flag in translateWords, and changed only through
	 * enableForvo.
	 */
	private boolean forvoEnabled = true;
	
	public OfflineDictionary1(OfflineDictionary1Installation installation) {
		super();
		this.installation = installation;
	}

	/**
	 * Returns the headwords in the given language whose stored form equals the query, or null
	 * rather than an empty list when none match. The SQL filters only by hash, which can collide.
	 * Each row's encrypted FORM.form (column 7) is therefore compared byte for byte with the
	 * encrypted query before the row is kept. Every matching FORM row adds one entry, so one
	 * spelling can give several words.
	 */
	private ArrayList<Word> searchWords(String word, Integer lang) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		int hash = getHash(word);
		Cursor cursor = installation.getDatabase().rawQuery("SELECT WORD._id, WORD.word, WORD.transcription, WORD.psp, WORD.gender, WORD.forvo, WORD.lang_id, FORM.form FROM FORM, WORD WHERE FORM.hash = ? AND WORD.lang_id = ? AND WORD._id = FORM.word_id;", new String[] {String.valueOf(hash), String.valueOf(lang)});
		byte[] words = crypter.encrypt(word);
		ArrayList<Word> result = null;
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			if (Arrays.equals(words, cursor.getBlob(7))) {
				if (result == null) result = new ArrayList<OfflineDictionary1.Word>();
				String transcription = null;
				// Transcription may be NULL. It is decrypted only when present and otherwise stays
				// null, which translateWords checks before putTranscription.
				if (!cursor.isNull(2))
					transcription = crypter.decrypt(cursor.getBlob(2));
				Word w = new Word(cursor.getInt(0), crypter.decrypt(cursor.getBlob(1)), transcription, cursor.getInt(3), cursor.getInt(4), cursor.getInt(5) == 1, cursor.getInt(6));
				result.add(w);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	private ArrayList<Word> searchWords(String word) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		int hash = getHash(word);
		Cursor cursor = installation.getDatabase().rawQuery("SELECT WORD._id, WORD.word, WORD.transcription, WORD.psp, WORD.gender, WORD.forvo, WORD.lang_id FROM FORM, WORD WHERE FORM.hash = ? AND WORD._id = FORM.word_id;", new String[] {String.valueOf(hash)});
		byte[] words = crypter.encrypt(word);
		ArrayList<Word> result = null;
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			if (Arrays.equals(words, cursor.getBlob(7))) {
				if (result == null) result = new ArrayList<OfflineDictionary1.Word>();
				String transcription = null;
				if (!cursor.isNull(2))
					transcription = crypter.decrypt(cursor.getBlob(2));
				Word w = new Word(cursor.getInt(0), crypter.decrypt(cursor.getBlob(1)), transcription, cursor.getInt(3), cursor.getInt(4), cursor.getInt(5) == 1, cursor.getInt(6));
				result.add(w);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}
	
	/**
	 * For each source word, runs one join over TRANSLATION, WORD and DICTIONARY that is limited to
	 * target-language words. It decrypts each translation and records its gender and dictionary
	 * label. Words with no translations are dropped, and null is returned when no word has any.
	 */
	private ArrayList<WordInfo> translateWords(ArrayList<Word> words, int srcLang, int tgtLang) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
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
			
			Cursor cursor = installation.getDatabase().rawQuery("SELECT WORD.word, WORD.gender, DICTIONARY.en, DICTIONARY.ru, DICTIONARY._id FROM TRANSLATION, WORD, DICTIONARY WHERE TRANSLATION.src = ? AND WORD._id = TRANSLATION.tgt AND WORD.lang_id = ? AND DICTIONARY._id = TRANSLATION.dict;", new String[] {String.valueOf(word.id), String.valueOf(tgtLang)});
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				String translation = crypter.decrypt(cursor.getBlob(0));
				info.putTranslation(translation);
				info.putTrWordGender(translation, getGender(cursor.getInt(1)));
				// Dictionary id 1 gets no label. Other ids take the Russian name (column 3) when
				// PMTUtils.getLocaleLang() equals Slid.Russian's id, and the English name (column
				// 2) otherwise.
				if(cursor.getInt(4) != 1) {
					info.putTrWordDict(translation, cursor.getString(PMTUtils.getLocaleLang() == Slid.Russian.Id() ? 3 : 2));
				}
				cursor.moveToNext();
			}
			cursor.close();
			
			if (info.getTranslations().size() > 0) {
				if (result == null) result = new ArrayList<WordInfo>();
				result.add(info);
			}
		}
		return result;
	}
	
	/**
	 * Codes outside 0 to 4 fall through the switch and give an empty string, the same as neutral.
	 */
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
	 * result += result*31 + result + c equals result = 33*result + c, and int overflow wraps. For
	 * "ab": 0*33+97 = 97, then 97*33+98 = 3299. The value is bound as text against FORM.hash, so
	 * it must match the stored hashes exactly for any row to be found.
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
	
	/**
	 * Returns null for negative language ids, for source id 0, or when the word is found in
	 * neither direction. The word is trimmed and lower-cased with the default locale before the
	 * search.
	 */
	@Override
	public ArrayList<WordInfo> translate(String word, Direction direction) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		word = word.trim().toLowerCase();
		if (direction.srcLang < 0 || direction.tgtLang < 0) return null;
		//TODO неизвестный язык как искать???
		if (direction.srcLang == 0) return null;
		ArrayList<Word> src = searchWords(word, direction.srcLang);
		// On a miss, the caller's Direction object is swapped in place and the word is searched in
		// the other language. After return, the caller sees the reversed direction that was
		// actually used.
		if (src == null) {
			int tmp = direction.srcLang;
			direction.srcLang = direction.tgtLang;
			direction.tgtLang = tmp;
			src = searchWords(word, direction.srcLang);
		}
		if (src == null) return null;
		
		return translateWords(src, direction.srcLang, direction.tgtLang);
	}
	
	private void doAutoDetect(ArrayList<Word> words, Direction inOutDirection) {
		for (Word word : words) {
			if (word.lang == Slid.English.Id()) {
				inOutDirection.srcLang = Slid.English.Id();
				break;
			}
			else if (inOutDirection.srcLang == 0) {
				inOutDirection.srcLang = word.lang;
			}
			else if(inOutDirection.srcLang == inOutDirection.tgtLang) {
				inOutDirection.srcLang = word.lang;
			}
		}
		if (inOutDirection.srcLang == inOutDirection.tgtLang) inOutDirection.tgtLang = (inOutDirection.tgtLang == Slid.Russian.Id())? Slid.English.Id(): Slid.Russian.Id();

		for(Iterator<Word> it = words.iterator(); it.hasNext();) {
			Word word = it.next();
			if(inOutDirection.srcLang != word.lang) it.remove();
		}
	}

}

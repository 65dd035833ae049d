/*
 * Contract for offline dictionary lookup. translate takes a word and a Direction of source and
 * target language numbers, returns WordInfo results, and may throw I/O or javax.crypto exceptions;
 * enableForvo switches a flag.
 */
package com.talsafen.promtservicelib;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface IOfflineDictionary {
	class Direction{
		public int srcLang;
		public int tgtLang;

		public Direction(int srcLang, int tgtLang) {
			this.srcLang = srcLang;
			this.tgtLang = tgtLang;
		}
	}

	public ArrayList<WordInfo> translate(String word, Direction dir) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException;
	
	public void enableForvo( boolean enable );

}

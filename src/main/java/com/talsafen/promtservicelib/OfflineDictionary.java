package com.talsafen.promtservicelib;

import java.util.ArrayList;

public interface OfflineDictionary
{
	public void enableForvo(boolean value);

	/**
	 * A source and target language pair given as int ids; both fields are public and can be
	 * changed.
	 */
	public static class Direction
	{
		public int srcLang;
		public int tgtLang;

		public Direction(int _srcLang, int _tgtLang)
		{
			this.srcLang = _srcLang;
			this.tgtLang = _tgtLang;
		}
	}

	/**
	 * @param text
	 *            - text to be translated
	 * @param dir
	 *            - source and target language
	 * @throws Exception
	 * @return blocks of the text with translation variants and meaning(gramar)
	 */
	public ArrayList<WordInfo> translate(String text, Direction dir) throws Exception;
}

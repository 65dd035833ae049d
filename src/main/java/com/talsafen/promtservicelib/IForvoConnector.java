package com.talsafen.promtservicelib;

/**
 * Gives the URL of a recorded pronunciation of a word.
 */
public interface IForvoConnector {
	/**
	 * @param reversed true to ask in the language of the other side of the active direction
	 * @return the audio URL
	 */
	public String getForvo(String word, boolean reversed);

	/**
	 * The word in the source language of the active direction.
	 */
	default public String getForvo(String word) {
		return getForvo(word, false);
	}
}

package com.talsafen.promtservicelib;

import java.util.HashMap;

/**
 * The translation cache's store: key of direction, template, method and text to the result.
 * TranslationCache synchronizes on it.
 */
public class Cache extends HashMap<String, TranslateTextResult> {
	private static final long serialVersionUID = 1L;

	public Cache() {
		super();
	}
}

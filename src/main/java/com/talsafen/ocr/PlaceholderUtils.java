package com.talsafen.ocr;

/**
 * Abstract with a static no-op method, so it is never instantiated.
 */
public abstract class PlaceholderUtils {

	public static void placeholder() {
		// this method does nothing
	}
}

/*
 * Builds an ExifInterface from a stream and rethrows any failure unchanged, including the checked
 * IOException, without declaring it, by casting through the generic sneakyThrow.
 */
package com.talsafen.ocr;

import android.media.ExifInterface;

import java.io.InputStream;

public abstract class ExifHelper {

	public static ExifInterface createExifInterface(InputStream is) {
		try {
			return new ExifInterface(is);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

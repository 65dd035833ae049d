// Stand-in for tess-two's ResultIterator (com.googlecode.tesseract.android): the members the app
// calls, over a result iterator of the host's libtesseract (through tess4j's JNA binding).
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.nio.IntBuffer;

public class ResultIterator {

	private final TessAPI api;
	private ITessAPI.TessResultIterator iterator;
	private final ITessAPI.TessPageIterator pageIterator;

	ResultIterator(TessAPI api, ITessAPI.TessResultIterator iterator) {
		this.api = api;
		this.iterator = iterator;
		this.pageIterator = api.TessResultIteratorGetPageIterator(iterator);
	}

	/**
	 * Moves to the first element of the page.
	 */
	public void begin() {
		api.TessPageIteratorBegin(pageIterator);
	}

	/**
	 * Moves to the next element of the level; false at the end of the page.
	 */
	public boolean next(int level) {
		return api.TessResultIteratorNext(iterator, level) != 0;
	}

	/**
	 * The text of the current element of the level, or null.
	 */
	public String getUTF8Text(int level) {
		Pointer text = api.TessResultIteratorGetUTF8Text(iterator, level);
		if (text == null)
			return null;
		try {
			return text.getString(0, "UTF-8");
		} finally {
			api.TessDeleteText(text);
		}
	}

	/**
	 * Confidence of the current element of the level, 0 to 100.
	 */
	public float confidence(int level) {
		return api.TessResultIteratorConfidence(iterator, level);
	}

	/**
	 * Box of the current element of the level, in image pixels; empty when there is none.
	 */
	public Rect getBoundingRect(int level) {
		IntBuffer left = IntBuffer.allocate(1);
		IntBuffer top = IntBuffer.allocate(1);
		IntBuffer right = IntBuffer.allocate(1);
		IntBuffer bottom = IntBuffer.allocate(1);
		if (api.TessPageIteratorBoundingBox(pageIterator, level, left, top, right, bottom) == 0)
			return new Rect();
		return new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0));
	}

	public void delete() {
		if (iterator != null) {
			api.TessResultIteratorDelete(iterator);
			iterator = null;
		}
	}
}

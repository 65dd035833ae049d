package com.talsafen.promtservicelib;

/**
 * Two values held together, e.g. a source and a target id, or a text and a flag. The fields are
 * public and are read and written directly.
 */
public class Pair<L, R> {
	public L left;
	public R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}

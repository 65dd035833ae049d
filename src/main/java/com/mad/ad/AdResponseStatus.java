package com.mad.ad;

/**
 * Outcome of one banner request: a banner came (OK) or loading it failed (ERROR).
 */
public enum AdResponseStatus {
	OK,
	ERROR
}

/*
 * Mutable holder for two values: a position and an ending string.
 */
package com.talsafen.promtservicelib;

class ReadLineResult {
	int pos;
	String ending;
}

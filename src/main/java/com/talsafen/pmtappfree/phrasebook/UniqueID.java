/*
 * Hands out increasing ids from one static counter; the first call returns 2.
 */
package com.talsafen.pmtappfree.phrasebook;

public class UniqueID 
{
	private static int uniqueId=1;

	public static int get()
	{
		return ++uniqueId;
	}
}

package com.talsafen.offlinelib.phrasebook;

/**
 * Hands out view ids that differ from each other within the process; the first one is 2.
 */
public class UniqueID 
{
	private static int uniqueId=1;

	public static int get()
	{
		return ++uniqueId;
	}
}

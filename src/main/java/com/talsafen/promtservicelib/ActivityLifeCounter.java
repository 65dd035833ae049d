/*
 * Counts started activities in a static field; zero means background, and onStop never drops below
 * zero.
 */
package com.talsafen.promtservicelib;

public class ActivityLifeCounter {
	
	private static int sessionDepth = 0;

	public static boolean isAppInBackground(){
		return (sessionDepth == 0);
	}

	public static void onStart(){
		sessionDepth++;
	}

	public static void onStop(){
		if(sessionDepth>0) sessionDepth--;
	}
	
}

/*
 * Receives a parsed banner list with its server key, next refresh delay and server time.
 */
package ru.vellavio.adwired;

import java.util.ArrayList;

import ru.vellavio.adwired.banner.AdItem;

public interface IAWCoreUpdaterListener {	
	public abstract void onCoreLoadedListener(ArrayList<AdItem> bannerListItems, 
											  String key, 
											  int nextRefresh,
											  int currentTime);
}

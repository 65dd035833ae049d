/*
 * Callbacks reporting whether an ad loaded or failed to load.
 */
package com.talsafen.ads;

public interface ResultAdListener
{
	public void onErrorAd();

	public void onLoadAd();
}

package ru.vellavio.adwired.events;

/**
 * Called by AWView when a request found no suitable banner.
 */
public interface OnNoBannerListener {
	public void onNoBanner();
}

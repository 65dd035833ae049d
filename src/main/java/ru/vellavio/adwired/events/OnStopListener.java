package ru.vellavio.adwired.events;

/**
 * Called by AWView when the banner it showed is removed.
 */
public interface OnStopListener {
	public void onStop();
}

package ru.vellavio.adwired.events;

/**
 * Called by AWView when a requested banner was found and is about to be shown.
 */
public interface OnStartListener {
	public void onStart();
}

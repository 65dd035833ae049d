package com.talsafen.offlinelib.phrasebook;

/**
 * A phrasebook page that puts its own title into the action bar when it comes to the top of the
 * back stack.
 */
public interface IPBUpdateTitle {

	void UpdateTitle();
}

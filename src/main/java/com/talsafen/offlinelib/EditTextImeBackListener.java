package com.talsafen.offlinelib;

/**
 * Told when the user closes the soft keyboard with the back key.
 */
public interface EditTextImeBackListener {
	void onImeBack(EditTextEx ctrl, String text);
}

/*
 * Edit field that tells a listener, passing its current text, when the back key is released before
 * the input method handles it.
 */
package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Source text field that reports the back key which hides the soft keyboard.
 */
public class EditTextEx extends AppCompatEditText {

	private EditTextImeBackListener mOnImeBack = null;

	public EditTextEx(Context context) {
		super(context);
	}

	public EditTextEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		mOnImeBack = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release counts, so one press gives one call.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (mOnImeBack != null)
				mOnImeBack.onImeBack(this, getText().toString());
		}
		// The key is still passed on, so the keyboard closes as usual; the listener cannot consume
		// it.
		return super.onKeyPreIme(keyCode, event);
	}
}

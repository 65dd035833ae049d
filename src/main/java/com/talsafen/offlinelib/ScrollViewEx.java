package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The scroll view of the phone translator page (layout id scrollMain).
 */
public class ScrollViewEx extends ScrollViewExV9 {

	public ScrollViewEx(Context context) {
		super(context);
	}

	public ScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

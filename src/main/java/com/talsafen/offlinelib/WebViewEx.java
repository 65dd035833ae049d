/*
 * WebView for the translation result. It passes every touch to an extra listener, and it can hand
 * vertical scrolling to an enclosing scroll view by zeroing its own vertical over-scroll input.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Result view of the translator page. It passes every touch to a custom listener before handling
 * it, and in no-scroll mode it leaves vertical scrolling to the enclosing scroll view.
 */
public class WebViewEx extends WebView {

	private boolean mNoScrollMode = false;
	private View.OnTouchListener mCustomOnTouchListener = null;

	public WebViewEx(Context context) {
		super(context);
	}

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setNoScrollMode(boolean noScroll) {
		mNoScrollMode = noScroll;
		// The scroll bar is hidden in no-scroll mode, since the view itself then does not move
		// vertically.
		setVerticalScrollBarEnabled(!noScroll);
	}

	public void setCustomOnTouchListener(View.OnTouchListener listener) {
		mCustomOnTouchListener = listener;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The listener's return value is ignored, so it cannot stop the WebView from handling the
		// touch.
		if (mCustomOnTouchListener != null)
			mCustomOnTouchListener.onTouch(this, event);
		return super.onTouchEvent(event);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		if (mNoScrollMode) {
			// With delta, position and ranges zeroed, the vertical scroll stays at 0; horizontal
			// values pass through unchanged.
			deltaY = 0;
			scrollY = 0;
			scrollRangeY = 0;
			maxOverScrollY = 0;
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
}

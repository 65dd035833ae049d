package com.talsafen.offlinelib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll position to a listener, so the phone translator page
 * can slide its toolbars while the content scrolls.
 */
public class ScrollViewExV9 extends ScrollView {

	public interface OnScrollChanged {
		void onScrollY(int y, int oldy);
	}

	private OnScrollChanged mScrollChanged = null;

	public ScrollViewExV9(Context context) {
		super(context);
	}

	public ScrollViewExV9(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewExV9(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollChanged(OnScrollChanged l) {
		mScrollChanged = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollChanged != null)
			mScrollChanged.onScrollY(t, oldt);
	}
}

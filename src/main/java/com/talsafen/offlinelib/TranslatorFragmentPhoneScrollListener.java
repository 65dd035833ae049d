/*
 * Passes every vertical scroll change to the fragment's onScrollChanged, together with the scroll
 * view and the two toolbars captured at construction, so that the toolbar offsets follow the
 * scroll.
 */
package com.talsafen.offlinelib;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

class TranslatorFragmentPhoneScrollListener implements ScrollViewExV9.OnScrollChanged
{
	TranslatorFragmentPhoneScrollListener(TranslatorFragmentPhone outer, View scrollView,
                       Toolbar toolbarMain, View toolbarLayout)
	{
		this.outer = outer;
		this.scrollView = scrollView;
		this.toolbarMain = toolbarMain;
		this.toolbarLayout = toolbarLayout;
	}
	final TranslatorFragmentPhone outer;
	final View scrollView;
	final Toolbar toolbarMain;
	final View toolbarLayout;

	@Override
	public void onScrollY(int y, int oldy)
	{
		outer.onScrollChanged(y, oldy, scrollView, toolbarMain, toolbarLayout);
	}
}

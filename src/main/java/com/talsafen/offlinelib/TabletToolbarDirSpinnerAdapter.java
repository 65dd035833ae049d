/*
 * Tablet toolbar spinner adapter with no behaviour of its own; both constructors forward the
 * context, icon id and optional items to ToolbarSpinnerAdapter.
 */
package com.talsafen.offlinelib;

import android.content.Context;

import java.util.ArrayList;

/**
 * Adapter for Tablets directions spinner
 */

public class TabletToolbarDirSpinnerAdapter extends ToolbarSpinnerAdapter {
	public TabletToolbarDirSpinnerAdapter(Context context, int iconId) {
		super(context,iconId);
	}
	public TabletToolbarDirSpinnerAdapter(Context context, int iconId, ArrayList items) {
		super(context,iconId,items);
	}
}

package com.talsafen.offlinelib;

import android.content.Context;

/**
 * Adapter of the topic spinner in the translator toolbar.
 */
public class ToolbarTopicsSpinnerAdapter extends ToolbarSpinnerAdapter {

    public ToolbarTopicsSpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }
}

/*
 * Builds the text a toolbar spinner shows for each item, picking between an item's spinnerText and
 * spinnerTextSelected according to two flags that both start as true and are changed through the
 * setters.
 */
package com.talsafen.offlinelib;

import android.content.Context;

import com.talsafen.promtservicelib.SpinnerData;

import java.util.ArrayList;

public class ToolbarDirSpinnerAdapter extends ToolbarSpinnerAdapter {

    private boolean mShowSelectedOnly = true;
    private boolean mShortItems = true;

    public ToolbarDirSpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public ToolbarDirSpinnerAdapter(Context context, int textViewResourceId, ArrayList<SpinnerData> objects) {
        super(context, textViewResourceId, objects);
    }

    public void setSelectedOnly(boolean selectedOnly) {
        mShowSelectedOnly = selectedOnly;
    }

    public void setShortItems(boolean setShortItems) {
        mShortItems = setShortItems;
    }

    @Override
    public String getItemText(int position, Boolean isDropDown) {
        SpinnerData item = getItem(position);
        if (isDropDown) {
            // With short items on, the drop-down row shows both texts, so spinnerText "A" and
            // spinnerTextSelected "B" give "A (B)"; otherwise the selected-only flag decides,
            // exactly as for the closed spinner.
            if(mShortItems)
                return String.format("%s (%s)", item.spinnerText, item.spinnerTextSelected);
            else
                return (mShowSelectedOnly)? item.spinnerTextSelected: item.spinnerText;
        }
        else
            return (mShowSelectedOnly) ? item.spinnerTextSelected : item.spinnerText;
    }

}

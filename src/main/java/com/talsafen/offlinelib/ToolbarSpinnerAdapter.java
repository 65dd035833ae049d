package com.talsafen.offlinelib;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsafen.promtservicelib.SpinnerData;

import java.util.ArrayList;

/**
 * Adapter of the language and topic spinners in the toolbars. Each row shows getItemText, which
 * subclasses override. The closed spinner can take the toolbar's text colour and size; drop-down
 * rows keep those of their layout. The layouts must be a TextView or hold one with id
 * android.R.id.text1.
 */
public class ToolbarSpinnerAdapter extends ArrayAdapter<SpinnerData> {

    private final LayoutInflater mInflater;
    private final int mResource;
    private int mDropDownResource;
    private Integer mTextColor = null;
    private Integer mTextSize = null;

    public ToolbarSpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mInflater = LayoutInflater.from(context);
        mResource = mDropDownResource = textViewResourceId;
    }

    public ToolbarSpinnerAdapter(Context context, int textViewResourceId, ArrayList<SpinnerData> objects) {
        super(context, textViewResourceId, objects);
        mInflater = LayoutInflater.from(context);
        mResource = mDropDownResource = textViewResourceId;
    }

    /**
     * Text of the row: the full name, both in the closed spinner and in the list.
     */
    public String getItemText(int position, Boolean isDropDown) {
        return getItem(position).spinnerText;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    /**
     * Size in sp.
     */
    public void setTextSize(int size) {
        mTextSize = size;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        mDropDownResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, mResource, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, mDropDownResource, true);
    }

    private View createView(int position, View convertView, ViewGroup parent, int resource, boolean isDropDown) {
        View view = (convertView != null) ? convertView : mInflater.inflate(resource, parent, false);
        TextView text = (view instanceof TextView) ? (TextView) view : (TextView) view.findViewById(android.R.id.text1);
        if (text != null) {
            text.setText(getItemText(position, isDropDown));
            if (!isDropDown && mTextColor != null)
                text.setTextColor(mTextColor);
            if (!isDropDown && mTextSize != null)
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        }
        return view;
    }
}

/*
 * Binds drawer menu rows, each a map of icon, title, id and a selectable flag, to list item views,
 * tinting the selected row. A row whose icon id is 0 is a spacer: it is a separate view type,
 * cannot be clicked, and is stretched to fill the list height that the other rows leave.
 * addArrayItem builds the row maps, setSelect and setActiveItemColor drive the highlight, and
 * getId turns a position into the row's id for click handling.
 */
package com.talsafen.drawermenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talsafen.promtservicelib.PMTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MySimpleAdapter extends SimpleAdapter 
{
	public final static String ITEM_BG = "ITEM_BG";
	public final static String ITEM_COLOR = "ITEM_COLOR";
	public static final String KEY_IMG = "KEY_IMG";
	public static final String KEY_TITLE = "KEY_TITLE";
	public static final String KEY_ID = "KEY_ID";
	public static final String KEY_SELECTED = "KEY_SELECTED";
	
	Context _ctx; 
	/**
	 * Kept so row maps can be read by data position, which excludes any ListView header.
	 */
	List<? extends Map<String, ?>> mData;
	
	int mSelectItem = 0;
	/**
	 * Taken from the first spacer view's layout height and reused as the height of every other
	 * row.
	 */
	int itemHeight = 0;
	int active_color = R.color.lv_item_selected_color;
	
	public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mData = data;
		_ctx = context;
	}

	
	/**
	 * Leftover height is the list height minus the other rows and dividers and the header; for
	 * example, 800 - (48+1)*5 - 100 = 455 for six rows.
	 */
	private int getHeightSpace(ViewGroup lv) {
		int res = lv.getHeight();
		
		int dividerHeight = 1;
		View offtv = null;
		boolean isListView = (lv instanceof ListView);
		if ( isListView ) {
			dividerHeight = ((ListView)lv).getDividerHeight();
			offtv = lv.findViewById(R.id.offline_head);
		}
		
		int offsetHeight = 0;
		if (offtv!=null)
			offsetHeight = offtv.getHeight();
		// Falls back to the account header when there is no offline header, or when it has zero
		// height.
		if (offsetHeight==0) {
			offtv = lv.findViewById(R.id.lvHeader);
			if (offtv!=null)
				offsetHeight = offtv.getHeight();
		}
		
		res -= (itemHeight + dividerHeight) * (getCount()-1);
		res -= offsetHeight;
			
		return res;
	}
	
	private String getTitle(int position)
	{
		return (String)mData.get(position).get(KEY_TITLE);
	}

	private boolean isSpaceItem(int position)
	{
		// A zero icon id marks a spacer row, and every row must store an Integer here.
		return	((Integer)mData.get(position).get(KEY_IMG)) == 0;		
	}
	

	public int getId(int position)
	{
		// -1 is folded to the first row, so a header click resolves to the first row's id.
		position = (position == -1) ? 0 : position;
		return (Integer)mData.get(position).get(KEY_ID);
	}

    public int getItemBackground(int position)
    {
        position = (position == -1) ? 0 : position;
        if (mData.get(position).containsKey(ITEM_BG) == true)
            return ((Integer)mData.get(position).get(ITEM_BG));
       
        return R.color.lv_item_background;
    }
    
    public int getItemColor(int position)
    {
        position = (position == -1) ? 0 : position;
        if (mData.get(position).containsKey(ITEM_COLOR) == true)
            return ((Integer)mData.get(position).get(ITEM_COLOR));
       
        return R.color.lv_item_color;
    }

    
    /**
     * Passing -1 for bg_item or item_color leaves that key out, so the default color resources are
     * used.
     */
    public static void addArrayItem(ArrayList<HashMap<String, Object>> data,
                             int idImg, String title, int id, boolean selected,
                             int bg_item, int item_color) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(KEY_IMG, idImg);
        map.put(KEY_TITLE, title);
        map.put(KEY_ID, id);
        map.put(KEY_SELECTED, selected);
        if (-1!=bg_item)
            map.put(ITEM_BG, bg_item);
        if (-1!=item_color)
            map.put(ITEM_COLOR, item_color);
        data.add(map);
    }
    
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	// Below API 11 recycled views are discarded, so every row is built fresh.
    	if (!PMTUtils.isAPI11plus()) {
    		v = null;
    	}
    	View vv = super.getView(position, v, parent);
    	if (isSpaceItem(position)) 
    		{
    			if (vv != null){
    				// stretch the spacer item to fill the remaining list height
    				ViewGroup.LayoutParams lp = vv.getLayoutParams(); 
    				if (itemHeight == 0)
    					itemHeight = lp.height;
    				lp.height = getHeightSpace(parent);
    				if (lp.height <20)
    					lp.height = 20;
    				
    				// With no recycled view, a divider view carrying the stretched height replaces
    				// the spacer row, enforced at least 20 px.
    				if (v==null) {
    				LayoutInflater vi = (LayoutInflater)_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    				    vv = vi.inflate(R.layout.list_view_divider, null);
    					}
    				vv.setLayoutParams(lp);
    			}
    		}
    	
    	int item_color_id = getItemColor(position);
    	int bg_item_id = getItemBackground(position);
    	
    	// The highlight applies only when the row's id matches mSelectItem and that id is
    	// selectable.
    	if (getId(position)==mSelectItem && hasSelected(mSelectItem)){
    		item_color_id = active_color;
    		bg_item_id = R.color.lv_item_selected;
    		}
    	
    	// MULTIPLY tints the icon by the chosen color resource, so it matches the text color.
    	PorterDuffColorFilter filter =
    			new PorterDuffColorFilter(_ctx.getResources().getColor(item_color_id), PorterDuff.Mode.MULTIPLY);
    	
		ImageView ico = ((ImageView)vv.findViewById(R.id.iconItem));
		if (ico!=null)
			ico.setColorFilter(filter);

		TextView tv = ((TextView)vv.findViewById(R.id.titleItem));
		if (tv!=null)
			tv.setTextColor(_ctx.getResources().getColor(item_color_id));

		vv.setBackgroundResource(bg_item_id);

			return vv;
    }
    

	/**
	 * Returns the KEY_SELECTED flag of the first row with this id, and true when no row has it.
	 */
	public boolean hasSelected(int id)
	{
		Iterator<? extends Map<String, ?>> it = mData.iterator();
		while (it.hasNext()) {
			Map<String, ?> map = it.next();
			if ( ((Integer)map.get(KEY_ID)).intValue() == id) {
				return ((Boolean)map.get(KEY_SELECTED)).booleanValue();
				
			}
		}
		return true;
	}
	
	@Override
	public int getViewTypeCount()
	{
		// Spacer and normal rows get separate view types, so the list never recycles one into the
		// other.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return isSpaceItem(position) ? 1 : 0;
	}

	@Override
	public boolean isEnabled(int position)
	{
		if ( isSpaceItem(position) )
			return false;
		return super.isEnabled(position);
	}

	public void setActiveItemColor(int active_item_color) {
		active_color = active_item_color;
	}
	public void setSelect(int id)
	{
		mSelectItem = id;
	}
}

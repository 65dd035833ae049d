/*
 * Shows the root section's subsections as a list in which one row, posSelected, is drawn with a
 * highlighted layout. Tapping a row records it as selected, redraws the list and hands the
 * subsection to the activity's onClickSection; select can set the highlight before or after
 * Create. Only the selected position is saved, and the Bundle constructor reads it back.
 */
package com.talsafen.pmtappfree.phrasebook;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.pmtappfree.R;
import com.talsafen.promtservicelib.PhraseBookSection;

public class TopLevelSectionsView extends BaseView
{
	private PhraseBookSection rootSection;
	/**
	 * -1 means no row is highlighted.
	 */
	private int posSelected=-1;
	
	private ListView listSections;
	
	public TopLevelSectionsView()
	{}
	public TopLevelSectionsView(Bundle _bundle)
	{
		posSelected=_bundle.getInt("posSelected");
	}
	
	@Override
	public View Create(BaseActivity _baseActivity) 
	{
		super.Create(_baseActivity);
		view=baseActivity.getLayoutInflater().inflate(R.layout.pb_top_level_sections, null);
		refrashTable();
		return view;
	}
	
	public void refrashTable()
	{
		// The root section is re-read from the activity's phrase book, so calling this after the
		// book changes shows the new sections.
		rootSection=baseActivity.getPhraseBook().getRootSection();
		listSections=(ListView)view.findViewById(R.id.listSections);
		listSections.setClickable(true);
		listSections.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,long id) 
			{
				posSelected=position;
				listSections.invalidateViews();
				baseActivity.onClickSection(rootSection.getSubSection(position));	
			}
		});
		listSections.setAdapter(new SectionListAdapter());
	}
	
	public void select(int position)
	{
		posSelected=position;
		// Before Create there is no list yet, so the position is only stored and applied when rows
		// are first drawn.
		if(listSections!=null)
			listSections.invalidateViews();
	}
	
	private class SectionListAdapter extends BaseAdapter
	{

		public long getItemId(int pos) 
		{
			return pos;
		}

		public Object getItem(int position) 
		{
			return null;
		}

		public int getCount() 
		{
			return rootSection.getSubSectionCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			PhraseBookSection subSection=rootSection.getSubSection(position);
			// Rows are inflated fresh instead of reusing convertView, since a recycled row may
			// carry the other layout after the selection moves.
			int idLine=position==posSelected?R.layout.pb_section_selected_line:R.layout.pb_section_line;
	        View rowView = baseActivity.getLayoutInflater().inflate(idLine, parent, false);
	        ImageView image=(ImageView)rowView.findViewById(R.id.section_image);
	        image.setImageBitmap(subSection.getImage());
	        TextView sectionName=(TextView)rowView.findViewById(R.id.section_name);
	        sectionName.setText(subSection.getName());
	        TextView sectionDescr=(TextView)rowView.findViewById(R.id.section_description);
	        sectionDescr.setText(subSection.getDescription());
	        return rowView;
		}
	}
	@Override
	public void Save(Bundle bundle) 
	{
		bundle.putInt("posSelected", posSelected);
	}
	
}

/*
 * Shows one phrase-book section as a title plus a single list in which the section's subsections
 * come first and its phrases follow. A SectionView is built either from a section object or from a
 * Bundle written by Save. In the Bundle case the section is looked up by id only in Create, since
 * that needs the activity's phrase book. Taps on subsection rows and phrase rows are passed to the
 * hosting activity's onClickSection and onClickPhrase.
 */
package com.talsafen.pmtappfree.phrasebook;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsafen.pmtappfree.R;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

public class SectionView extends BaseView 
{
	private PhraseBookSection section;
	private Bundle bundle=null;
	/**
	 * Id given to the list view in Create; it comes from UniqueID for new views and is carried
	 * through Save, so a restored view gets back the same id.
	 */
	private int listID;
	
	private ListView listSectionContent;
	private TextView tvSectionName;
	public SectionView(PhraseBookSection _section) 
	{
		section=_section;
		listID=UniqueID.get();
	}
	
	public SectionView(Bundle _bundle)
	{
		bundle=_bundle;
		listID=bundle.getInt("listID");		
	}

	@Override
	public View Create(BaseActivity _baseActivity) 
	{
		super.Create(_baseActivity);
    	view=View.inflate(baseActivity,R.layout.pb_section,null);
    	// A restored view only holds the section id; if no section is found, the inflated view is
    	// returned with no title or list filled in.
    	if(bundle!=null)
    		section=_baseActivity.getPhraseBook().getSection(bundle.getInt("sectionId"));
    	if(section!=null)
    	{
    	
    	    tvSectionName=(TextView)view.findViewById(R.id.section_name);
    	    tvSectionName.setText(section.getName());
    	
        	listSectionContent=(ListView)view.findViewById(R.id.listSectionContent);
        	listSectionContent.setId(listID);
        	listSectionContent.setClickable(true);
        	listSectionContent.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        	{
    			@Override
    			public void onItemClick(AdapterView<?> l, View v, int position,long id) 
    			{
    				// Row positions index subsections first, then phrases: with 3 subsections,
    				// position 4 maps to phrase index 1.
    				if(position<section.getSubSectionCount())
    					baseActivity.onClickSection(section.getSubSection(position));
    				else
    				{
    					position-=section.getSubSectionCount();
    					baseActivity.onClickPhrase(section.getItem(position),section.getName());
    				}
    			}
    		});
        	listSectionContent.setAdapter(new SectionContentAdapter());
    	}
    	return view;
	}
	private class SectionContentAdapter extends BaseAdapter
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
			return section.getSubSectionCount()+section.getItemCount();
		}

		@Override
		public int getViewTypeCount() 
		{
			return 2;
		}

		@Override
		public int getItemViewType(int position) 
		{
			// Two view types keep recycled rows apart, so a convertView handed to getView always
			// has the layout of its own row kind.
			return position<section.getSubSectionCount() ? 0 : 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			boolean isSection=position<section.getSubSectionCount();
			if(isSection)
			{
				if(convertView== null)
					convertView = baseActivity.getLayoutInflater().inflate(R.layout.pb_section_line2, parent, false);
				TextView section_name=(TextView)convertView.findViewById(R.id.section_name);
				section_name.setText(section.getSubSection(position).getName());
				TextView section_descr=(TextView)convertView.findViewById(R.id.section_description);
				section_descr.setText(section.getSubSection(position).getDescription());
			}
			else
			{
				if(convertView== null)
					convertView = baseActivity.getLayoutInflater().inflate(R.layout.pb_phrase_line, parent, false);
				PhraseBookItem item=section.getItem(position-section.getSubSectionCount());
		        TextView source=(TextView)convertView.findViewById(R.id.source);
		        source.setText(item.getPhrase());
		        TextView translation=(TextView)convertView.findViewById(R.id.translation);
		        translation.setText(item.getTranslation());
		        TextView transcription=(TextView)convertView.findViewById(R.id.transcription);
		        transcription.setText(item.getTranscription());
                convertView.findViewById(R.id.layoutSpeak).setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	@Override
	public void Pause() 
	{}

	@Override
	public void Save(Bundle bundle) 
	{
		// If Create never resolved the section, the id read from the restoring Bundle is passed on
		// unchanged so the view can still be restored later.
		if(section!=null)
			bundle.putInt("sectionId", section.getId());
		else if(this.bundle!=null)
			bundle.putInt("sectionId", this.bundle.getInt("sectionId"));
		bundle.putInt("listID", listID);
	}
	
	
}

/*
 * Screen listing phrase book items that match a search pattern, with an optional caption and a
 * not-found message for empty results. Create inflates the layout and runs Search, which asks the
 * activity's phrase book for matches, rebuilds the list adapter and shows either the list or the
 * message; PhoneActivity calls Search again to re-query in place. Tapping a row passes the
 * matching item to the activity's onClickPhrase. The pattern, caption flag and search edit id are
 * saved and read back through the bundle constructor.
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

import java.util.ArrayList;

public class SearchPhraseView extends BaseView {
  private String searchPattern;
  private Bundle bundle;
  private ListView listPhrases;
  private ArrayList<PhraseBookItem> arrItems; 
	private TextView tvCaption;
	private TextView phraseNotFound;
  private boolean enableCaption;
  private int searchEditID;
  
  public SearchPhraseView(String _searchPattern, boolean _enableCaption) {
  	this.searchPattern = _searchPattern;
    this.enableCaption = _enableCaption;
    // The id is drawn once at construction and then carried through Save and the bundle
    // constructor, so it stays the same after a restore.
    this.searchEditID = UniqueID.get();
  }
  
  public SearchPhraseView(Bundle _bundle) {
  	this.bundle = _bundle;
    this.searchPattern = _bundle.getString("searchPattern");
    this.enableCaption = _bundle.getBoolean("enableCaption");
    this.searchEditID = bundle.getInt("searchEditID");
  }
  
	@Override
	public View Create(BaseActivity _baseActivity) {
	  super.Create(_baseActivity);

    view = View.inflate(baseActivity, R.layout.pb_search_phrases, null);
    
    // tvCaption is assigned only when the caption is enabled, and Search writes to it only under
    // the same flag.
    if (enableCaption)
    	tvCaption = (TextView)view.findViewById(R.id.caption);
    else
    	view.findViewById(R.id.layoutCaption).setVisibility(View.GONE);

    listPhrases = (ListView)view.findViewById(R.id.listPhrases);
    listPhrases.setClickable(true);
    listPhrases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The row position indexes arrItems directly, matching the adapter's order.
			baseActivity.onClickPhrase(arrItems.get(position));
		}
    });

    phraseNotFound = (TextView)view.findViewById(R.id.phraseNotFound);
    
    Search(searchPattern);
    
    return (view);
	}
	
	@Override
	public void Save(Bundle bundle) {
	  bundle.putString("searchPattern", searchPattern);
	  bundle.putBoolean("enableCaption", enableCaption);
	  bundle.putInt("searchEditID", searchEditID);
	};
	
  @Override
	public void Pause() {};
	
	/**
	 * Requires Create to have run, since it uses the activity, the list and the not-found view set
	 * there.
	 */
	public void Search(String searchPattern) {
    arrItems = baseActivity.getPhraseBook().findItems(searchPattern);
    // A new adapter is set on each search so the list reads the new arrItems.
    listPhrases.setAdapter(new PhraseListAdapter());
    
    if (enableCaption)
    	tvCaption.setText(baseActivity.getString(R.string.search_result));

    // For example, three matches hide the message and show a three-row list, while zero matches
    // show only the message.
    if (arrItems.size() > 0) {
    	phraseNotFound.setVisibility(View.GONE);
    	listPhrases.setVisibility(View.VISIBLE);
    } else {
    	phraseNotFound.setVisibility(View.VISIBLE);
    	listPhrases.setVisibility(View.GONE);
    }

    // Stored last so Save writes the most recent query.
    this.searchPattern = searchPattern;
	}
	
	private class PhraseListAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return arrItems.size();
    }

    @Override
    public Object getItem(int position) {
      // Rows are not exposed as items here; the click handler reads arrItems by position instead.
      return null;
    }

    @Override
    public long getItemId(int pos) {
      return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Each row is inflated fresh against the parent without being attached; the speak layout
    	// is hidden like the label in PhraseView.
    	View view = baseActivity.getLayoutInflater().inflate(R.layout.pb_phrase_line, parent, false);
    	PhraseBookItem item = arrItems.get(position);
			
			TextView source = (TextView)view.findViewById(R.id.source);
			source.setText(item.getPhrase());
			
			TextView translation = (TextView) view.findViewById(R.id.translation);
			translation.setText(item.getTranslation());
			
			TextView transcription = (TextView) view.findViewById(R.id.transcription);
			transcription.setText(item.getTranscription());
			
      view.findViewById(R.id.layoutSpeak).setVisibility(View.GONE);
    	
			return view;
    }
	}
}

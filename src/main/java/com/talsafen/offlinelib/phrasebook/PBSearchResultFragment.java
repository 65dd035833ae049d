/*
 * Lists phrase-book search results and opens one phrase when its row is tapped. newInstance stores
 * the manager and the result list. onViewCreated builds the list adapter, shows or hides the
 * no-records view, and fills the adapter's map list from the results. The adapter takes its row
 * count and row texts straight from mResults, so mResults decides what is shown. Tapping a row
 * adds a PBPhraseFragment over this one and records it on the back stack.
 */
package com.talsafen.offlinelib.phrasebook;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PhraseBookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PBSearchResultFragment extends PBBaseFragment2 {

	SearchContentAdapter adapter;
	/**
	 * SimpleAdapter binds the maps in arrItems, but getView then overwrites all three texts from
	 * mResults at the same position, and getCount uses mResults. arrItems and mResults must
	 * therefore keep the same length and order.
	 */
	private class SearchContentAdapter extends SimpleAdapter {

		public static final String KEY_PHRASE = "Phrase";
		public static final String KEY_TRANSLATION = "Translation";
		public static final String KEY_TRANSCRIPTION = "Transcription";

		public SearchContentAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] 	from, int[] to){
			super(context, data, resource, from, to);
		}

		public int getCount() {
			return mResults.size();

		}

		public Object getItem(int position) {

			return null;
		}

		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View vi = super.getView(position, convertView, parent);

			final PhraseBookItem current = mResults.get(position);
			TextView source = (TextView)vi.findViewById(R.id.source);
			source.setText(current.getPhrase());
			TextView translation = (TextView)vi.findViewById(R.id.translation);
			translation.setText(current.getTranslation());
			TextView transcription = (TextView)vi.findViewById(R.id.transcription);
			transcription.setText(current.getTranscription());

			return vi;
		}  
	}

	private ListView lvSection;
	private ArrayList<HashMap<String, Object>> arrItems;

	ArrayList<PhraseBookItem> mResults;
	
	public static PBSearchResultFragment newInstance(IPhrasebookManager manager, ArrayList<PhraseBookItem> results){
		PBSearchResultFragment f = new PBSearchResultFragment();
		f.setPBManager(manager);
		f.setResults(results);
		return f;
	}

	/**
	 * The phrase fragment is added rather than replacing this one, and this fragment is hidden.
	 * Because the step is on the back stack, pressing back removes the phrase and shows the
	 * results again. The container comes from the manager's placeholder id.
	 */
	private void onClickPhrase(PhraseBookItem phrase) {
		Fragment f = PBPhraseFragment.newInstance(getPBManager(), phrase);
		((PBPhraseFragment)f).setCaption(getContext().getResources().getString(R.string.search_result));
		FragmentManager fm = getPBManager().getPBFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment curF = getCurrentFragment();
		if (curF != null) {
			ft.hide(curF);
		}
		int layout = R.id.layoutRoot;
		if (getPBManager() != null)
			layout = getPBManager().getPlaceholderId();
		ft.show(f);
		ft.add(layout, f, PBPhraseFragment.class.getSimpleName());
		ft.addToBackStack(PBPhraseFragment.class.getSimpleName());

		ft.commit();	
	}

	/**
	 * Rebuilds one map per result, in result order. Any exception from the notify call is ignored,
	 * for example when adapter is still null before onViewCreated.
	 */
	private void FillList() {
		arrItems.clear();

		for (int i=0; i <mResults.size(); i++) {
			PhraseBookItem phrase= mResults.get(i);

			HashMap<String, Object> hmItem = new HashMap<String, Object>();

			hmItem.put(SearchContentAdapter.KEY_PHRASE, phrase.getPhrase());
			hmItem.put(SearchContentAdapter.KEY_TRANSLATION, phrase.getTranslation());
			hmItem.put(SearchContentAdapter.KEY_TRANSCRIPTION, phrase.getTranscription());

			arrItems.add(hmItem);
		} 

		try{
			adapter.notifyDataSetChanged();
		}
		catch(Exception ignored)
		{
		}	
	}

	public PBSearchResultFragment() {
	}

	private void setResults(ArrayList<PhraseBookItem> results)
	{
		mResults = results;
	}

	/**
	 * Finds this fragment by its class-name tag; returns null when no fragment carries that tag.
	 */
	protected Fragment getCurrentFragment() {
		FragmentManager fm = getPBFragmentManager();
		fm.beginTransaction();
		Fragment f = fm.findFragmentByTag(PBSearchResultFragment.class.getSimpleName());
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.pb_section2, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		lvSection = (ListView) view.findViewById(R.id.listViewSection);

		arrItems = new ArrayList<HashMap<String, Object>>();
		adapter = new SearchContentAdapter(getActivity(),	arrItems, R.layout.pb_lv_item,
				new String[] { SearchContentAdapter.KEY_PHRASE, SearchContentAdapter.KEY_TRANSLATION, SearchContentAdapter.KEY_TRANSCRIPTION}, 
				new int[] {R.id.source , R.id.translation, R.id.transcription});
		lvSection.setAdapter(adapter);
		lvSection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowid) {
				onClickPhrase(mResults.get(position));
			}
		});

		// mResults is set by newInstance; when the system recreates the fragment it is missing, so
		// an empty list is used. An empty list shows the "no records" view.
		if (mResults == null) {
			mResults = new ArrayList<PhraseBookItem>();
		}
		if (mResults.size() == 0) {
			findViewById(R.id.noRecords).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.noRecords).setVisibility(View.GONE);
		}

		FillList();
		// The caption block is optional in the layout; when present it is shown with the
		// search-result title.
		View layoutCaption = view.findViewById(R.id.layoutCaption);
		if (layoutCaption != null) {
			layoutCaption.setVisibility(View.VISIBLE);
			TextView txtCaption = (TextView)layoutCaption.findViewById(R.id.caption);
			if (txtCaption != null) {
				txtCaption.setText(getContext().getResources().getString(R.string.search_result));
			}
		}


	}

	/**
	 * Left empty, so no menu items are added even though options-menu callbacks are enabled in
	 * onCreateView.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

}

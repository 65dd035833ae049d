/*
 * Shows the top-level sections of the active phrase book as a list and, when a row is tapped, puts
 * a paged view of that section into the manager's placeholder container. onViewCreated switches to
 * the default phrase book when any are installed, wires the phrase-book selector button, the
 * search box and the list, and on tablets selects the first section or the section holding a
 * preset phrase. The list adapter and updateSelection share rootSection and posSelected. The
 * manager supplies the active phrase book and the placeholder id, so it must be set through
 * newInstance before the view is created.
 */
package com.talsafen.offlinelib.phrasebook;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.PhraseBookInfo;

import java.util.List;

public class PBRootFragment extends PBBaseFragment2 implements IPBUpdateTitle {

	/**
	 * Index of the highlighted row; -1 means none, and the adapter compares each position with it
	 * to pick the selected-row layout.
	 */
	private int posSelected = -1; 
	private Button phraseBookSelect = null;

	private SearchEdit searchEdit = null;
	private SearchEdit.ISearchHandler mSearchHandler = null;
	
	/**
	 * Moves the highlight, tells the listener, then swaps the placeholder content for a
	 * PBPagedFragment of the chosen subsection. With no fragment manager it returns after the
	 * highlight and listener steps, so only the list changes.
	 */
	private void updateSelection(int iSelectedPosition)
	{
		posSelected = iSelectedPosition;
		listSections.invalidateViews();

		if( mSelectSectionListener != null )
			mSelectSectionListener.onSelectSection( rootSection.getSubSection(iSelectedPosition) );
	
		FragmentManager fm = getPBFragmentManager();
		
		if (fm == null) return;
		
		Fragment fSection = fm.findFragmentByTag("PBRootFragment");
		
		FragmentTransaction ft = fm.beginTransaction();
	
		// The root fragment is hidden only when it sits in the same container that is about to be
		// replaced.
		if( fSection.getId() == mManager.getPlaceholderId() )
		  ft.hide(fSection);
		
		Fragment fP = PBPagedFragment.newInstance( rootSection.getSubSection(iSelectedPosition), null, mManager, mSearchHandler, null );
		ft.replace( mManager.getPlaceholderId(), fP, fP.getClass().getSimpleName() );

		// on phones the section page goes on the back stack
		if (!PMTUtils.isTablet(this.getContext())) {
			ft.addToBackStack(fP.getClass().getSimpleName());
		}
		ft.commit();
	}
	
	private View layoutSearchPhrase;
	private ListView listSections;
	
	private PhraseBookSection rootSection;
	private PhraseBookItem mPhraseBookItem = null;
	
	private IPhraseBookSelectListener mSelectSectionListener = null;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setPhraseBook also resets rootSection; it is skipped when nothing is installed, leaving
		// the manager's current book in place.
		if (getInstalledPhraseBooks().size() > 0) {
			setPhraseBook(PhraseBookHelper.getDefaultPhraseBook(this.getContext(), false));
		}
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		layoutSearchPhrase = view.findViewById(R.id.layoutSearchPhrase);
		layoutSearchPhrase.setVisibility(View.GONE);
		phraseBookSelect = (Button) view.findViewById(R.id.phraseBookSelect);
		// The selector appears only when there is a choice, that is more than one installed book;
		// it is hidden again below when there is no title.
		phraseBookSelect.setVisibility(getInstalledPhraseBooks().size()>1 ? View.VISIBLE : View.GONE);
		phraseBookSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectPhrasebook(v);
			}
		});
		String phraseBookTitle = getPhraseBookTitle();
		if (!TextUtils.isEmpty(phraseBookTitle)) {
			phraseBookSelect.setText(phraseBookTitle);
		}else{
			phraseBookSelect.setVisibility(View.GONE);
		}

		searchEdit = new SearchEdit(this.getContext());
		searchEdit.Attach(layoutSearchPhrase);
		searchEdit.setOnSearchHandler(mSearchHandler);
		
		// Must run before the adapter is set, because the adapter's getCount reads rootSection.
		rootSection = getPhraseBook().getRootSection();
			
		listSections = (ListView) view.findViewById(R.id.listSections);
		listSections.setClickable(true);

		listSections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		listSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowid) {

				updateSelection(position);
			}
		});

		listSections.setAdapter(new SectionListAdapter());

		// On tablets a section is opened at once. If the item's section has no parent or a parent
		// with id 0, it is itself a top-level row. Otherwise its parent is the row, and the item's
		// own section name becomes the caption. Example: an item in section 42 whose parent is
		// section 7 selects the row with id 7, with section 42's name as the caption. If no row
		// matches, nothing is selected, but the phrase is still shown.
		if (PMTUtils.isTablet(this.getContext())) {
			if (mPhraseBookItem == null) {
				updateSelection(0);
			} else {
				PhraseBookSection sectionParent = getPhraseBook().getPhraseBookItemSection(mPhraseBookItem.getId());
				String caption = "";
				int sectionId = 0; 
				if (sectionParent != null) {
					PhraseBookSection parent = sectionParent.getParent();
					if (parent == null) {
						sectionId = sectionParent.getId();
					}else if (parent.getId() == 0) {
						sectionId = sectionParent.getId();
					}else {
						sectionId = parent.getId();
						caption = sectionParent.getName();
					}
					
					int pos = 0;
					for (; pos < rootSection.getSubSectionCount(); pos++) {
						if (rootSection.getSubSection(pos).getId() == sectionId) {
							break;
						}
					}
					if (pos < rootSection.getSubSectionCount()) {
						updateSelection(pos);
					}
				}
				PBSectionFragment.showPhrase(getActivity(), mPhraseBookItem, caption,  getPBManager());
				// Cleared so the phrase is not opened again the next time the view is created.
				mPhraseBookItem = null;
			}
		}		
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		if (menuVisible) {
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.phrase_book_title));
		}
	}

	/**
	 * Returns the active book's language text, or null when none is active; a null or empty title
	 * hides the selector button.
	 */
	protected String getPhraseBookTitle()
	{
		if (mManager.getActivePhraseBook() != null)
		{
			return mManager.getActivePhraseBook().getLang().toString();
		} else {
			return null;
		}
	}

	/**
	 * Picks the row icon by drawable name. Versions containing ".e." get 0, which hides the icon.
	 * Versions starting with "2." use the prefix "t2_"; all others use "t". Example: section 15
	 * with version "2.3" tries "t2_15", then "t15", then R.drawable.t700.
	 */
	private int getListImage( PhraseBookSection section )
	{
		int nResImage = 0;
		String sPrefix = "t";
		String ver = getPhraseBookVersion();

		if (ver.contains(".e.")) return 0;

		if (!ver.isEmpty()) {
			if (ver.startsWith("2."))
				sPrefix = "t2_";
		}

		int id = section.getId();		
		nResImage = getActivity().getResources().getIdentifier(sPrefix + id, "drawable", getActivity().getPackageName());
		if( nResImage == 0 )
		{
			nResImage = getActivity().getResources().getIdentifier("t" + id, "drawable", getActivity().getPackageName());
			if (nResImage == 0) {
				nResImage = R.drawable.t700;
			}
		} 
		return nResImage;		
	}
	
	/**
	 * Loaded once per fragment instance and never refreshed, so books installed later are not
	 * counted.
	 */
	List<PhraseBookInfo> _installedPhraseBooks = null;
	List<PhraseBookInfo> getInstalledPhraseBooks(){
		if(_installedPhraseBooks==null)
			_installedPhraseBooks = PhraseBookHelper.getInstalledPhraseBook(getContext());
		return _installedPhraseBooks;
	}

	PhraseBookInfo _pbi = null;

	/**
	 * Cached, but looked up again when the cached source or target differs (ignoring case) from
	 * the active book's language, so switching books refreshes it.
	 */
	PhraseBookInfo getPhraseBookInfo(){
		if(_pbi==null) {
			_pbi = PhraseBookHelper.getInstalledPhraseBookInfo(this.getContext(), getPhraseBook().getLang().getSource(), getPhraseBook().getLang().getTarget());
		} else if(!_pbi.getSource().equalsIgnoreCase(getPhraseBook().getLang().getSource()) || !_pbi.getTarget().equalsIgnoreCase(getPhraseBook().getLang().getTarget())){
			_pbi = PhraseBookHelper.getInstalledPhraseBookInfo(this.getContext(), getPhraseBook().getLang().getSource(), getPhraseBook().getLang().getTarget());
		}
		return _pbi;
	}

	/**
	 * Returns an empty string rather than null when there is no active book or no installed info,
	 * so getListImage can call contains and isEmpty on it.
	 */
	public String getPhraseBookVersion()
	{
		if(getPhraseBook()!=null){
			PhraseBookInfo pbi = getPhraseBookInfo();
			if (pbi!=null)
				return pbi.getVersion();
			else
				return "";
		} else {
			return "";
		}
	}

	public PhraseBook getPhraseBook(){
		return mManager.getActivePhraseBook();
	}
	
	/**
	 * pb must not be null because its root section is read here.
	 */
	public void setPhraseBook(PhraseBook pb){
		mManager.setActivePhraseBook(pb);
		rootSection = pb.getRootSection();
	}
	
	/**
	 * When a language is chosen, the active book is swapped first, so that notifyDataSetChanged
	 * makes the adapter read the new rootSection. The button text and options menu follow.
	 */
	public void onSelectPhrasebook(View v){
		PhraseBookHelper.selectPhraseBook( this.getContext(), new PhraseBookHelper.ISelectPhraseBookListener() {
			@Override
			public void onSelectPhraseBook( PhraseBook.Lang lang ) {
				setPhraseBook( PhraseBookHelper.getPhraseBook( getContext(), lang ));
				((SectionListAdapter)listSections.getAdapter()).notifyDataSetChanged();
				if( phraseBookSelect != null )
					phraseBookSelect.setText(lang.toString());
				invalidateOptionsMenu();
			}
		});
	}
		
	 
	/**
	 * Rows are read from rootSection at call time. convertView is never reused: each row is
	 * inflated fresh with either the selected or the normal layout, so invalidateViews is enough
	 * to move the highlight.
	 */
	private class SectionListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rootSection.getSubSectionCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			PhraseBookSection section = rootSection.getSubSection(position);
			
			View rowView = getActivity().getLayoutInflater().inflate(position == posSelected ? R.layout.pb_section_selected_line : R.layout.pb_section_line, parent, false);
			
 			ImageView imageView = (ImageView) rowView.findViewById(R.id.section_image);
			int nResImage = getListImage( section );
			
			if( nResImage == 0 )
			{
				imageView.setVisibility( View.GONE );
			} else {
				imageView.setImageResource( nResImage );
				imageView.setVisibility( View.VISIBLE );
			}
			 
			TextView txtSection = (TextView) rowView.findViewById(R.id.section_name);
			txtSection.setText(section.getName());
			
			txtSection = (TextView) rowView.findViewById(R.id.section_description);
			txtSection.setText(section.getDescription());
		    
			ImageView arrowImageView = (ImageView) rowView.findViewById(R.id.section_pointer_image);
			arrowImageView.setImageResource( R.drawable.pb_top_level_sections_pointer );
			 
			return rowView;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pb_root, container, false);
	}

	@Override
	public Boolean onPBBackPressed() {
		Boolean bRes = super.onPBBackPressed();
		return bRes;		
	}
	
	/**
	 * Manager, search handler and preset phrase are stored in plain fields, not in an arguments
	 * Bundle, so they exist only on instances built here.
	 */
	public static Fragment newInstance(IPhrasebookManager manager, SearchEdit.ISearchHandler searchHandler, PhraseBookItem phraseBookItem) {
		PBRootFragment f = new PBRootFragment();
		f.setPBManager(manager);
		f.setSearchHandler(searchHandler);
		f.setPhraseBookItem(phraseBookItem);
		return f;		
	}
	
	private void setSearchHandler(SearchEdit.ISearchHandler searchHandler) {
		this.mSearchHandler = searchHandler;
	}

	private void setPhraseBookItem(PhraseBookItem phraseBookItem) {
		this.mPhraseBookItem= phraseBookItem;
	}
	
	public void setOnSelSectionListener( IPhraseBookSelectListener listener ) {
		mSelectSectionListener = listener;
	}

	@Override
	public void UpdateTitle() {
		getActivity().setTitle(getActivity().getResources().getString(R.string.phrase_book_title));
	}
	/**
	 * Resets the action bar title whenever this page becomes visible to the user, as
	 * setMenuVisibility also does.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.phrase_book_title));
		}
	}
}

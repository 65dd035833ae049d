/*
 * Shows the phrases of one phrasebook section as a filterable list and opens a phrase when a row
 * is tapped. newInstance stores the section, manager and listener in fields. onViewCreated then
 * builds the row list and its adapter and calls FillList, which rebuilds the rows from the section
 * items that pass the search filter and refreshes the adapter. Each row keeps its item's index in
 * the section, so a click finds the real item even after filtering. A click goes to the select
 * listener if one was set; otherwise the phrase fragment is opened through the manager's fragment
 * manager.
 */
package com.talsafen.offlinelib.phrasebook;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talsafen.offlinelib.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class PBSectionFragment extends Fragment implements IPBUpdateTitle {
	
	
	// Контент списка разделов словаря.
	private class SectionContentAdapter extends SimpleAdapter {

	    /**
	     * Keys of the row maps in arrItems: the adapter binds phrase, translation and
	     * transcription by these keys, and KEY_ID holds the item's index in the section.
	     */
	    public static final String KEY_ID = "Id";
	    public static final String KEY_PHRASE = "Phrase";
	    public static final String KEY_TRANSCRIPTION = "Transcription";
	    public static final String KEY_TRANSLATION = "Translation";

	    public SectionContentAdapter(Context context, List<? extends Map<String, ?>> data, int layout, String[] from, int[] to) {
	        super(context, data, layout, from, to);
	    }
	    
	    @Override
	    public int getCount() {
	        // The count comes from the fragment's own arrItems, the same list passed to the
	        // constructor, so changes made by FillList appear after notifyDataSetChanged.
	        return arrItems.size();
	    }

	    @Override
	    public Object getItem(int arg0) {
	        // Rows are read from arrItems directly rather than through getItem, which returns null
	        // for every position.
	        return null;
	    }

	    @Override
	    public long getItemId(int arg0) {
	        // The position serves as the row id; the click handler ignores it and reads KEY_ID
	        // from arrItems instead.
	        return arg0;
	    }
	    
	    private String getPhrase(int index){
	    	String str = (String)arrItems.get(index).get(KEY_PHRASE);
	        return str;
	    }
	    
	    private String getTranslation(int index){
	    	String str = (String)arrItems.get(index).get(KEY_TRANSLATION);
	        return str;
	    }
	    
	    private String getTranscription(int index){
	    	String str = (String)arrItems.get(index).get(KEY_TRANSCRIPTION);
	        return str;
	    }

	    @Override
	    public View getView(int position, View view, ViewGroup parent) {
	        // Positions below the section's sub-section count keep only the binding done by
	        // SimpleAdapter, and every later position also gets its three texts set from arrItems.
	        // For example, with 2 sub-sections, rows 0 and 1 are left to super.getView and row 2
	        // is filled explicitly.
	        boolean isSection = position < mSect.getSubSectionCount();
	        View res = super.getView(position,view,parent);
	        // Для фразы заполняет текст, перевод и транскрипцию
	        if (!isSection){
	        	((TextView)res.findViewById(R.id.source)).setText(getPhrase(position));
	        	((TextView)res.findViewById(R.id.translation)).setText(getTranslation(position));
	        	((TextView)res.findViewById(R.id.transcription)).setText(getTranscription(position));
	        }
	        return res;
	    }
	    	    	    
	}

	
	// Идентификатор аргумента - Индекс раздела
	static final String ARGUMENT_SECTION_ID = "PBSectionFragment_id";

	// Список для вывода и его адаптер
	private ListView lvSection;
	SearchView mSearchView;

	/**
	 * Rows currently shown, rebuilt in place by FillList. The list is null until onViewCreated, so
	 * FillList returns early before then. The adapter holds this same list, so it is cleared and
	 * refilled rather than replaced.
	 */
	private ArrayList<HashMap<String, Object>> arrItems;
	SectionContentAdapter adapter;

	// Текущий раздел
	private PhraseBookSection mSect;
	// Обработчик выбора фразы
	IPhraseBookSelectListener mSelectListener;
	// Менеджер для работы со словарем
	IPhrasebookManager mMan;

	// Проверяет подходит ли указанная фраза
	private Boolean isCheckPBItem(PhraseBookItem pb, String filtr,
			Pattern pattern) {
		// An item passes if the filter appears as a whole word in its lower-cased phrase or
		// translation, or if the phrase starts with the filter. With filter "go", "Let's go"
		// passes by the word match, "Good day" passes by the prefix, and "ago" fails both. Any
		// exception, such as one from a null phrase, makes the item pass.
		try {
			// проверка на паттерну
			Boolean rez = pattern.matcher(pb.getPhrase().toLowerCase()).find()
					|| pattern.matcher(pb.getTranslation().toLowerCase())
							.find();
			if (rez == false)
			// проверка первого вхождения
			{
				rez = pb.getPhrase().toLowerCase()
						.indexOf(filtr.toLowerCase()) == 0;
			}
			return rez;
		} catch (Exception ex) {
		}
		return true;
	}

	// Конструктор
	public static Fragment newInstance(PhraseBookSection sect,
			IPhrasebookManager man, IPhraseBookSelectListener listener) {
		// The section, manager and listener go straight into fields rather than into a Bundle
		// argument.
		Fragment fragment = new PBSectionFragment();
		((PBSectionFragment) fragment).setPBSection(sect);
		((PBSectionFragment) fragment).setPBManager(man);
		((PBSectionFragment) fragment).setSelectListener(listener);

		return fragment;
	}

	// При клике фразе
	private void onClickPhrase(PhraseBookSection sect, PhraseBookItem phrase) {
		// With a listener set, the click is only reported and the fragment stack is left alone.
		if (mSelectListener != null) {
			mSelectListener.onSelectItem(phrase);
		} else {
			IPhrasebookManager man = getPBManager();
			FragmentManager fragmentManager = man.getPBFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			// The current list fragment is hidden in its own committed transaction, added to the
			// back stack under the phrase fragment's name, before showPhrase runs a second
			// transaction.
			Fragment cur = getCurrentFragment();
			if (cur != null)
				fragmentTransaction.hide(cur).addToBackStack(PBPhraseFragment.class.getSimpleName()).commit();

			String caption = sect.getName();

			// Sections whose parent has id 0 get no section name as the caption: a single space on
			// tablets and an empty string on phones.
			if (sect.getParent().getId()==0) caption = (PMTUtils.isTablet(getActivity())) ? " " : "";

			showPhrase(getActivity(), phrase, caption, man);
		}
	}

	public static void showPhrase(Activity activity,
			PhraseBookItem phrase, String caption, IPhrasebookManager man) {
		// On tablets a null or empty caption becomes a single space; phones pass the caption
		// unchanged.
		Fragment fragment1 = PBPhraseFragment.newInstance(man, phrase);
		((PBPhraseFragment) fragment1).setCaption( PMTUtils.isTablet(activity) ? ((caption==null || caption.isEmpty()) ?
				  " ":caption):caption );

		FragmentManager fragmentManager = man.getPBFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		int resId = man.getPlaceholderId();

		Locale.getDefault();
		boolean isTablet = PMTUtils.isTablet(activity);

		// Tablets add the phrase fragment on top of the placeholder's current content, while
		// phones replace that content. Both push a back-stack entry named after PBPhraseFragment,
		// so back returns to the list.
		if (isTablet) {
			fragmentTransaction.add( resId,
					fragment1, PBPhraseFragment.class.getSimpleName());
			fragmentTransaction.addToBackStack(PBPhraseFragment.class.getSimpleName())
					.commit();
		}
		else {
				fragmentTransaction.replace(resId, fragment1, PBPhraseFragment.class.getSimpleName())
						.addToBackStack(PBPhraseFragment.class.getSimpleName()).commit();
			
		}
	}

	// Установка текущего раздела
	public void setPBSection(PhraseBookSection s) {
		mSect = s;
	}

	// Установка менеждера словаря
	protected void setPBManager(IPhrasebookManager man) {
		mMan = man;
	}

	protected IPhrasebookManager getPBManager() {
		return mMan;
	}

	// Установка обработчика выбора фразы
	protected void setSelectListener(IPhraseBookSelectListener listener) {
		mSelectListener = listener;
	}

	// Опредяем есть ли в фрагмента поисковый фильтр
	protected Boolean isNeedOptionsMenu() {
		return true;
	}

	// Добавить поисковое меню
	protected void AppendSearchMenu(final Menu myMenu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.history_menu, myMenu);

		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);

		MenuItem searchItem = myMenu.findItem(R.id.action_search);

		mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		mSearchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// Every text change and every submit refilters the list; returning false leaves the
		// default SearchView handling in place.
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {

				FillList(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {

				FillList(newText);
				return false;
			}

		});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	// Обработка кнопки "Назад" в ActionBar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		IPhrasebookManager man = getPBManager();
		// Only the action bar home item is consumed, by asking the manager to go back.
		// getPBManager is used here so that subclasses can supply their owner's manager.
		if (man != null && item.getItemId() == android.R.id.home) {
			man.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Трансляция метода создания
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Menu participation is set before super.onCreate; subclasses that return false from
		// isNeedOptionsMenu receive no options menu callbacks.
		setHasOptionsMenu(isNeedOptionsMenu());
		super.onCreate(savedInstanceState);
	}

	// Трансляция метода создания представления
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pb_section2, container, false);
		return view;
	}

	// Текущий фрагмент
	protected Fragment getCurrentFragment() {
		// Looks up the list fragment under a tag equal to this class's simple name, so mMan must
		// already be set.
		FragmentManager fm = mMan.getPBFragmentManager();
		fm.beginTransaction();
		return fm.findFragmentByTag(PBSectionFragment.class.getSimpleName());
	}

	// Заполнить список фразами из словаря
	protected void FillList() {
		// An empty filter lets every item of the section through.
		FillList("");
	}

	// Обновить список, возможно задав фильтр поиска (слова для поиска)
	public void UpdateList(String filtr) {
		FillList(filtr);
	}

	// Заполнить список фразами согласно фильтра, пустая строка - все фразы
	protected void FillList(String filtr) {
		// если данных нет то и заполнять не надо
		if (arrItems == null)
			return;
		// Проверяем нужно ли включать поисковый фильтр
		Boolean useFilt = !filtr.isEmpty();
		// A null filtr fails on the isEmpty call just above, and an empty one leaves pattern null,
		// which admits every item. Pattern.quote makes the filter literal, so the dot in "a.b" is
		// not a wildcard, and the \b on each side asks for whole-word matches.
		Pattern pattern = null;
		if (useFilt)
			pattern = Pattern.compile(String.format(".*\\b%s\\b.*",
					Pattern.quote(filtr.toLowerCase())));
		// Заполняем список фильтруя
		arrItems.clear();
		HashMap<String, Object> map;

		// KEY_ID stores i, the item's index in the section, so a click can fetch the real item
		// after filtering has shifted row positions.
		for (int i = 0; i < mSect.getItemCount(); i++) {
			PhraseBookItem pb = mSect.getItem(i);
			if (pattern == null || isCheckPBItem(pb, filtr, pattern))
			{
				map = new HashMap<String, Object>();
				map.put(SectionContentAdapter.KEY_PHRASE, pb.getPhrase());
				map.put(SectionContentAdapter.KEY_TRANSLATION,
						pb.getTranslation());
				map.put(SectionContentAdapter.KEY_TRANSCRIPTION,
						pb.getTranscription());
				map.put(SectionContentAdapter.KEY_ID, i);
				arrItems.add(map);
			}
		}
		// Обновляем список
		try {
			// Any exception from the refresh is swallowed, and arrItems stays updated.
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
		}
	}

	@Override
	public void UpdateTitle() {
		// Needs an attached activity, whose title becomes the section name.
		getActivity().setTitle(mSect.getName());
	}

	protected boolean isNeedCaption() {
		// The caption strip shows only on tablets; the tab subclass always hides it.
		return PMTUtils.isTablet(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Создаем контентную часть и вьюхи содержимого
		lvSection = (ListView) view.findViewById(R.id.listViewSection);
		// A new list and adapter are made each time the view is created, so rows never outlive
		// their ListView.
		arrItems = new ArrayList<HashMap<String, Object>>();
		adapter = new SectionContentAdapter(getActivity(), arrItems,
				R.layout.pb_lv_item, new String[] {
						SectionContentAdapter.KEY_PHRASE,
						SectionContentAdapter.KEY_TRANSLATION,
						SectionContentAdapter.KEY_TRANSCRIPTION }, new int[] {
						R.id.source, R.id.translation, R.id.transcription });
		
		// Подпись под заголовком 
		View layoutCapt = view.findViewById(R.id.layoutCaption);
		// layoutCaption is optional in the layout; when it is absent, nothing is toggled.
		if (layoutCapt != null)
			layoutCapt.setVisibility( isNeedCaption() ? View.VISIBLE : View.GONE);
			
		lvSection.setAdapter(adapter);
		// Клик по фразе списка
		lvSection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The row position is mapped back to the section index stored under KEY_ID; after
				// filtering, row 0 may be section item 5.
				int idx = (Integer) arrItems.get(position).get(
						SectionContentAdapter.KEY_ID);
				PhraseBookSection sp = mSect;
				onClickPhrase(mSect, sp.getItem(idx));
			}
		});

		FillList();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Refills when a pager makes this page visible. Before onViewCreated this does nothing,
		// because arrItems is still null.
		if (isVisibleToUser) {
			FillList();
		}
	}

	protected void onPBBackPressed() {

	}

}

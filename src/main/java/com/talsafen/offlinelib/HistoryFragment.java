/*
 * Shows either the full translation history (page 0) or the favorites list (page 1) in a ListView,
 * with a "no records" label when the list is empty. FillList reads the active store, reverses it
 * so the newest entries come first, filters it, and refills the row list shared with
 * HistorySimpleAdapter. Rows can be opened in the translator, shared or deleted, and removals can
 * start a background cloud sync. Row indices handed between the fragment and the adapter are
 * positions in that newest-first order, and stored positions are recovered as size - 1 - index.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.Pair;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.WordTranlationResultParser;
import com.talsafen.promtservicelib.favoritelogs.FavoriteLog;
import com.talsafen.promtservicelib.passport.PromtPassportUtils;
import com.talsafen.services.ClipboardTranslateResult;
import com.talsafen.services.ClipboardTranslator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class HistoryFragment extends Fragment {

	/**
	 * Created by the host activity on first use and then reused; see getClipboardTranslator.
	 */
	ClipboardTranslator _ct = null;
	/**
	 * The same list object is passed to the adapter, so FillList only has to clear and refill it
	 * and then call notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> arrHistory;
	private HistorySimpleAdapter adapter;
	View header;
	private View labelNoRecords;
	private SharedPreferences sharedPreferences;
	/**
	 * Page mode: 0 lists every history entry, 1 lists favorites and swaps the store returned by
	 * getHistory.
	 */
	private int _iPage = 0;
	static final String ARGUMENT_PAGE_MODE = "arg_historypage_mode";
	/**
	 * Row key holding the entry's position in the newest-first order of the whole store, counted
	 * before filtering, so it still maps back to the stored entry when the filter hides rows.
	 */
	static final String HISTORY_ITEM_IDX = "history_item_idx";
	boolean headerRequired;
	String _filter = "";
	public ListView lvHistory;
	PagedHistoryFragment mPagedParent;

	private ActionMode mActionMode;

	/**
	 * Resets the favorites log by deleting its file and creating it again.
	 */
	private void clearLog(Context context) {
		FavoriteLog log = new FavoriteLog(context.getApplicationContext());
		log.fileDeleted(context.getApplicationContext());
		log.fileCreated(context.getApplicationContext());
	}

	private String getSharedPrefs(String strVal) {
		return sharedPreferences.getString(strVal, null);
	}

	private void FillList() {
		FillList("");
	}

	private void initPrefs() {
		headerRequired = false;
	}

	private boolean isFavorites() {
		return _iPage == 1;
	}

	/**
	 * The page mode travels in the arguments bundle and is read back in onViewCreated.
	 */
	static HistoryFragment newInstance(int page, PagedHistoryFragment parent) {
		HistoryFragment fragment = new HistoryFragment();
		fragment.setPagedParent(parent);
		Bundle args = new Bundle();
		args.putInt(ARGUMENT_PAGE_MODE, page);
		fragment.setArguments(args);
		return fragment;
	}

	private void setPagedParent(PagedHistoryFragment parent) {
		mPagedParent = parent;
	}

	private void setVisibleListView(boolean visible) {
		lvHistory.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		labelNoRecords.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * pos is a newest-first index, as in HISTORY_ITEM_IDX. The favorites store is read, emptied,
	 * and then rebuilt in its original order with one element's translation replaced.
	 */
	private void updateFavoritesElement(int pos, String strText) {
		int pos3 = pos;
		History history = new Favorites();
		Queue<HistoryElement> favElements = history.getElements(getContext().getApplicationContext());
		ArrayList<HistoryElement> elements = new ArrayList<HistoryElement>();
		elements.addAll(favElements);
		// The store is emptied first because every element is added back below. Without this step
		// the entries would be duplicated.
		history.clear(getContext().getApplicationContext());
		// Reversing gives newest-first order so pos matches the list row. The second reverse
		// restores the stored order before re-adding.
		Collections.reverse(elements);
		int ii = 0;
		for (HistoryElement hel : elements) {
			if (ii == pos3) {
				hel.translation = strText;
			}
			ii++;
		}
		Collections.reverse(elements);
		for (HistoryElement hel : elements) {
			((Favorites) Favorites.get()).add(getContext().getApplicationContext(), hel, 1000);
		}
		clearLog(getContext().getApplicationContext());
	}

	/**
	 * initPrefs resets headerRequired to false just before the checks, so on the favorites page
	 * the header text is hidden.
	 */
	private void updateHeader() {

		if (isFavorites()) {
			initPrefs();

			int headerPos = lvHistory.getHeaderViewsCount();
			if (headerRequired && headerPos == 0)
				header.findViewById(R.id.header_text).setVisibility(View.VISIBLE);

			if (!headerRequired)
				header.findViewById(R.id.header_text).setVisibility(View.GONE);

		}
	}

	public HistoryFragment() {
	}

	public void UpdateList(String filter) {
		FillList(filter);
	}

	/**
	 * itemIds are newest-first row indices; each one is turned into a stored index as size - 1 -
	 * id. Example with stored [A,B,C,D] and ids {0,1}: id 1 with size 4 gives index 2, which is C;
	 * then id 0 with size 3 gives index 2, which is D.
	 */
	public void deleteItems(int[] itemIds) {

		try {
			Queue<HistoryElement> elements = getHistory().open(getActivity());
			HistoryElement[] hes = new HistoryElement[elements.size()];
			// Ids are taken from last to first, so for ids in ascending order each removal leaves
			// the remaining smaller ids pointing at the same entries.
			for (int i = itemIds.length - 1; i >= 0; i--) {
				// The array is refilled on every pass because the queue has shrunk since the
				// previous removal.
				elements.toArray(hes);
				HistoryElement histel = hes[elements.size() - 1 - itemIds[i]];
				elements.remove(histel);
			}
			getHistory().save(getActivity(), elements);
			FillList(_filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void deleteItemsWithAlert(final int[] itemIds) {
		deleteItemsWithAlert(itemIds, null);
	}

	public void deleteItemsWithAlert(final int[] itemIds, final DialogInterface.OnCancelListener onCancel) {

		// The dialog cannot be cancelled, so only Yes (delete, then sync) or No (run the optional
		// onCancel callback) closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.del_history_alert).setTitle(R.string.del_history_title).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						deleteItems(itemIds);
						// The cloud sync runs only when the host needs it and the user is signed
						// in, and it runs off the UI thread.
						if (isNeedPromtCloud() && PromtPassportUtils.isSignedIn(getContext())) {
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									Synchronize.synchronize(getContext());
									return null;
								}
							}.execute();
						}
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if (onCancel != null)
							onCancel.onCancel(dialog);
					}
				}).show();

	}

	public ClipboardTranslator getClipboardTranslator() {
		if (_ct == null) {

			// The host activity must be a PMTProjActivityBase.
			_ct = ((PMTProjActivityBase) getActivity()).createClipboardTranslator();
		}
		return _ct;
	}

	/**
	 * Page 1 reads and writes the favorites store; page 0 uses the plain history.
	 */
	History getHistory() {
		return isFavorites() ? Favorites.get() : History.get();
	}

	@SuppressLint("NewApi")
	public void hideActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
	}

	boolean isNeedPromtCloud() {
		return ((PMTProjActivityBase) getActivity()).isNeedPromtCloud();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// menuInfo.id is the adapter's item id. SimpleAdapter uses the data position as the id, so
		// it indexes arrHistory directly and the favorites header does not shift it.
		if (item.getItemId() == R.id.menu_view) {

			openTranslator((int) menuInfo.id);

		} else if (item.getItemId() == R.id.menu_share) {
			PMTUtils.shareText(getActivity(), (String) arrHistory.get((int) menuInfo.id).get("result"));
		} else if (item.getItemId() == R.id.menu_delete) {
			deleteItems(new int[] { (Integer) arrHistory.get((int) menuInfo.id).get(HISTORY_ITEM_IDX) });
		} else {
			return super.onContextItemSelected(item);
		}
		return true;

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.history_context, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.history, container, false);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	public void onHistoryClear(View v) {

		{

			getHistory().clearWithAlert(getActivity(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FillList();
				}
			});

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		if (item.getItemId() == R.id.menu_clear) {
			onHistoryClear(null);
		} else {
			super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clipboard copying in the translator is turned off while this list is shown.
		TranslatorFragment.enableClipboardCopy = false;
	}

	@Override
	@SuppressLint("NewApi")
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// The page defaults to 0 (full history) when no mode was passed.
			_iPage = args.getInt(ARGUMENT_PAGE_MODE, 0);
		}

		labelNoRecords = view.findViewById(R.id.labelNoRecords);

		lvHistory = view.findViewById(R.id.listViewHistory);

		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int myItemInt, long id) {
				openTranslator((int) id);
			}
		});

		arrHistory = new ArrayList<HashMap<String, Object>>();
		// SimpleAdapter binds only as many keys as there are view ids, so only "source" and
		// "result" are bound to text. The favorite star is drawn in HistorySimpleAdapter.getView.
		adapter = new HistorySimpleAdapter(getActivity(), this, arrHistory, R.layout.lv_item_history,
				new String[] { "source", "result", "favorite" }, new int[] { R.id.source, R.id.target });

		if (isFavorites()) {
			// The favorites page gets a non-selectable header, added before the adapter is set.
			header = getLayoutInflater().inflate(R.layout.favorites_list_header, null);
			lvHistory.addHeaderView(header);
			// notify the header it's not in use for selecting rows
			header.setEnabled(false);
			header.setClickable(false);
			header.setFocusable(false);
			header.setOnClickListener(null);
		}

		lvHistory.setAdapter(adapter);

		FillList();

	}

	/**
	 * position indexes the adapter's data (see the item id note above). The work runs on a new
	 * thread because an entry may be translated again before the translator screen opens.
	 */
	public void openTranslator(final int position) {
		if (adapter == null)
			return;
		final Object obj = adapter.getItem(position);

		new Thread(new Runnable() {
			public void run() {
				// The fragment may have been detached by the time the thread runs, so there may be
				// no context to use.
				if (!HistoryFragment.this.isDetached() && getContext() != null) {

					HashMap<String, String> map = null;
					if (obj != null && obj instanceof HashMap<?, ?>)
						map = (HashMap<String, String>) obj;

					if (map == null)
						return;

					Intent intent = new Intent(isFavorites() ? "com.talsafen.promtservicelib.ACTION_USE_FAVORITES"
							: "com.talsafen.promtservicelib.ACTION_USE_HISTORY");

					// Entries whose stored translation is "0" are translated again for their
					// language direction, and the result is turned into HTML.
					if (map.get("translation").equals("0")) {
						Integer srcId = Integer.valueOf(map.get("srcId"));
						Integer trgId = Integer.valueOf(map.get("trgId"));
						Pair direction = new Pair(srcId, trgId);
						int dirId = Slid.MakeDirId(Slid.FromId(srcId), Slid.FromId(trgId));
						String prefix = Slid.PrefixFromDirId(dirId);
						ClipboardTranslator translator = getClipboardTranslator();

						ClipboardTranslateResult ctr = null;
						try {
							ctr = translator.translate(getContext(), prefix, map.get("source"),
									map.get("template"));

						} catch (Exception e) {
							e.printStackTrace();
							// If translation fails, a result is built from the stored fields so
							// the HTML step can still run.
							ctr = new ClipboardTranslateResult(map.get("translation"), prefix, false,
									map.get("result"));
						}

						try {
							final String htmlResult = PMTActivityHelper.getHtml4Translation(getContext(),
									direction,
									new WordTranlationResultParser(getContext()
											.getResources(), R.array.PartsSpeech),
									map.get("source"),
									ctr.raw_translation, map.get("template"), ctr.isWord, false);
							// On the favorites page the new HTML is written back into the stored
							// favorite, using the row's newest-first index.
							if (isFavorites())
								updateFavoritesElement((Integer) ((HashMap<?, ?>) obj).get(HISTORY_ITEM_IDX),
										htmlResult);
						} catch (Exception e2) {
							// If building the HTML fails, the translator is not opened.
							return;
						}

					}

					intent.putExtra("result", map.get("result"));
					intent.putExtra("source", map.get("source"));
					intent.putExtra("template", map.get("template"));
					intent.putExtra("pos", position);
					FragmentActivity activity = getActivity();
					if (activity == null)
						return;
					// Switching screens must happen on the UI thread, and the activity is checked
					// because it may already be gone.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								((PMTProjActivityBase) getActivity()).onDrawerMenuItemClick(
										DRAWER_MENU_CMD.TRANSLATOR, intent);
							} catch (Exception e) {
								return;
							}

						}
					});

				}

			}
		}).start();

	}

	public void setPage(int num) {
		_iPage = num;
		FillList();
	}

	/**
	 * On becoming visible the list is rebuilt with the parent's current search text if there is a
	 * parent. When hidden, only the empty label is hidden.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			FillList(mPagedParent != null ? mPagedParent.getSearchFilterText() : _filter);
		} else {
			if (labelNoRecords != null)
				labelNoRecords.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Rebuilds arrHistory from the active store and updates the empty-state views. Any exception
	 * is caught and printed, which leaves the list as it was.
	 */
	public void FillList(String filter) {
		_filter = filter;
		try {
			{

				updateHeader();

				// Page 0 shows every entry; any other page shows only entries that also exist in
				// favorites.
				Boolean fullList = (_iPage == 0);
				Queue<HistoryElement> elements = new LinkedList<HistoryElement>();

				// The loop below copies indices size-1 down to 1 and the final check adds index 0,
				// so the queue holds the store fully reversed. For stored [A,B,C] the queue gets
				// C, B, A.
				Collection<HistoryElement> list = getHistory().open(getActivity());
				HistoryElement[] hes = new HistoryElement[list.size()];
				list.toArray(hes);
				// newest elements first
				for (int m = list.size() - 1; m > 0; m--) {

					HistoryElement el = hes[m];
					elements.add(el);
				}
				if (list.size() > 0) {
					elements.add(hes[0]);
				}
				arrHistory.clear();

				HistoryElement he;

				int i = 0;
				while ((he = elements.poll()) != null) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					String trgId = String.valueOf(he.trgId);
					String srcId = String.valueOf(he.srcId);

					map.put("trgId", trgId);
					map.put("srcId", srcId);

					map.put("source", he.key);
					map.put("result", he.short_translation);
					map.put("translation", he.translation);
					map.put("template", he.template);
					// The favorite flag is looked up on every page, so starts on the history page
					// reflect the favorites store.
					Boolean isFav = ((Favorites) Favorites.get()).isElementExists(getActivity(), he);
					map.put("favorite", isFav);
					// i advances for every entry, including rows hidden by the filter below.
					map.put(HISTORY_ITEM_IDX, i);
					boolean show = false;

					if (!fullList) {
						if (isFav)
							show = true;
					} else
						show = true;

					if (show) {
						if (filter != null && !filter.isEmpty()) {

							// An entry matches if its source or its short translation starts with
							// the filter, or contains it after a space. With filter "cat", "black
							// cat" matches but "bobcat" does not.
							String fltr2 = String.format(" %s", filter);
							if (he.key.startsWith(filter) || he.short_translation.startsWith(filter)) {
								arrHistory.add(map);
							} else if (he.key.contains(fltr2) || he.short_translation.contains(fltr2)) {
								arrHistory.add(map);
							}

						} else {
							arrHistory.add(map);
						}
					}

					i++;
				}
				// Toggles between the list and the no-records label.
				boolean bNonEmpty = arrHistory.size() > 0;
				setVisibleListView(bNonEmpty);
			}
			adapter.setCurPage(_iPage);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

/*
 * Shows the saved translation history as a list and lets the user open, share or delete entries,
 * or clear the whole history. Each time the screen starts, FillList rebuilds arrHistory from the
 * stored queue in reverse queue order, so list position p is queue element size-1-p. Opening an
 * entry returns its result, source and template to the caller through setResult and closes the
 * screen. On API 11+ a multi-select action mode drives the per-entry menu, and on older versions a
 * long-press context menu does. Deleting or clearing saves the changed queue and calls FillList
 * again.
 */
package com.talsafen.pmtappfree;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talsafen.promtservicelib.History;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.PMTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class PMTHistoryActivity extends PMTBaseActivity {

    private ListView lvHistory;
    private View labelNoRecords; // текст вместо пустого списка
    private SimpleAdapter adapter;
    /**
     * Rows backing the adapter, one map per entry with keys "result", "source" and "template". The
     * adapter holds this exact list, so FillList must refill it in place rather than replace it.
     */
    private ArrayList<HashMap<String, Object>> arrHistory;

    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
		setTitle(R.string.history_title);

        labelNoRecords = findViewById(R.id.labelNoRecords);

        lvHistory = (ListView) findViewById(R.id.listViewHistory);
        arrHistory = new ArrayList<HashMap<String, Object>>();
		adapter = History.getSimpleAdapter(this, arrHistory);
		lvHistory.setAdapter(adapter);
		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openTranslator(position);
			}

		});

        // API 11+ gets the modal multi-choice action mode; older versions fall back to the context
        // menu registered below.
        if (PMTUtils.isAPI11plus()) {
            lvHistory.setSelected(true);
            lvHistory.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            lvHistory.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                // Kept so view and share can be hidden whenever the selection is not exactly one
                // item; cleared when the mode ends.
                MenuItem miView = null, miShare = null;

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.history_context, menu);
                    miView = menu.findItem(R.id.menu_view);
                    miShare = menu.findItem(R.id.menu_share);

                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // No change to the menu here; item visibility is handled in
                    // onItemCheckedStateChanged.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                    // The sparse array can still hold unchecked positions as false entries, so the
                    // first true entry is located. View and share act only on that position; they
                    // are visible only with a single selection.
                    SparseBooleanArray arr = lvHistory.getCheckedItemPositions();
                    int posHistory = arr.keyAt(arr.indexOfValue(true));

                    if (item.getItemId() == R.id.menu_view) {
                        openTranslator(posHistory);
                    } else if (item.getItemId() == R.id.menu_share) {
                        PMTUtils.shareText(PMTHistoryActivity.this, (String) arrHistory.get( posHistory ).get("result"));
                    } else if (item.getItemId() == R.id.menu_delete) {
                        // The loop copies only keys whose value is true, so k ends exactly at the
                        // checked count. Keys come out ascending, e.g. checks on rows 3 and 1 give
                        // {1, 3}.
                        int[] items = new int[lvHistory.getCheckedItemCount()];

                        for(int i=0, k=0; i<arr.size(); i++)
                            if(arr.valueAt(i)) {
                                items[k] = arr.keyAt(i);
                                ++k;
                            }

                        deleteItems(items);
                    } else return false;

                    // Closes the action mode after any handled action. For view, openTranslator
                    // has already finished the activity.
                    mode.finish();

                    return true;
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                    boolean single = (lvHistory.getCheckedItemCount() == 1);

                    if (miView != null)
                        miView.setVisible(single);
                    if (miShare != null)
                        miShare.setVisible(single);

                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    miView = miShare = null;
                }
            });
        } else {
            registerForContextMenu(lvHistory);
        }
	}

    @Override
    public void onStart() {
        super.onStart();
        // Refilled on every start, so the list matches the stored history after coming back. The
        // static flag on PMTProjActivity is also cleared here.
        FillList();
        PMTProjActivity.enableClipboardCopy = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.history_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu position is a list position, so it indexes arrHistory directly.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.menu_view) {
            openTranslator(adapterMenuInfo.position);
        } else if (item.getItemId() == R.id.menu_share) {
            PMTUtils.shareText(this, (String) arrHistory.get( adapterMenuInfo.position ).get("result"));
        } else if (item.getItemId() == R.id.menu_delete) {
            // A single-element array lets the context menu reuse the same removal path as the
            // multi-select mode.
            deleteItems(new int[]{adapterMenuInfo.position});
        } else return super.onContextItemSelected(item);

        return true;
    }


    @SuppressLint("InlinedApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Any runtime error while adjusting items is swallowed, and the menu still goes to super.
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_hist, menu);

            // On API 11+ tablets, clear goes into the action bar. In landscape, the options item
            // goes there too.
            if (PMTUtils.isAPI11plus()) {
                if (isTablet()) {
                    if (PMTUtils.isPortrait(this)) {
                        // на планшете в портретном режиме входим в ActionMenu
                        menu.findItem(R.id.menu_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    } else {
                    	menu.findItem(R.id.menu_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                        menu.findItem(R.id.menu_option).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    }
                }
            }
            
        } catch (RuntimeException e) {}

        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		
    	// Home finishes without calling setResult.
    	if( mi.getItemId() == android.R.id.home ){
    		this.finish();	
    	}else if (mi.getItemId() == R.id.menu_clear) {
			onHistoryClear(null);	
    	} else {
    		return super.onOptionsItemSelected(mi);
    	}
    	
    	return true;
	}

    /**
     * Reads the row from the adapter, whose position matches arrHistory. If the row is a map, its
     * three values go back as RESULT_OK extras and the activity finishes; a null or non-map row
     * does nothing.
     */
    private void openTranslator(int position) {
        if (adapter != null) {

            HashMap<String, String> hm = null;

            Object obj = adapter.getItem(position);

            if ((obj != null) && (obj instanceof HashMap<?,?>)) {
                hm = (HashMap<String, String>)obj;
            }

            if (hm != null) {
                Intent intent = new Intent();

                intent.putExtra("result", hm.get("result"));
                intent.putExtra("source", hm.get("source"));
                intent.putExtra("template", hm.get("template"));

                setResult(RESULT_OK, intent);

                finish();
            }
        }
    }

	/**
	 * Copies the queue into an array and walks it backwards into buffer. Indices size-1 down to 1
	 * come first, then index 0 if the queue is not empty, so [A,B,C] becomes C,B,A. Any exception
	 * is ignored and the list keeps whatever state it had reached.
	 */
	private void FillList() {
		try {
	        Queue<HistoryElement> buffer = new LinkedList<HistoryElement>();
	        Queue<HistoryElement> mHistory = History.get().open(this);
	        HistoryElement[] array = new HistoryElement[mHistory.size()];
	        mHistory.toArray(array);
	        for (int i = mHistory.size() - 1; i > 0 ; i--){
	            buffer.add(array[i]);
	        }
	        if (mHistory.size() > 0) {
	        	buffer.add(array[0]);
	        }
			arrHistory.clear();
	        if (buffer != null) {
	            while (buffer.peek() != null) {
	                HistoryElement el = buffer.poll();

						HashMap<String, Object> hm = new HashMap<String, Object>();
						hm.put("result", el.short_translation);
						hm.put("source", el.key);
						hm.put("template", el.template);
						arrHistory.add(hm);
	            }
	        }

			// An empty history hides the list and shows the no-records label.
			setVisibleListView(arrHistory.size() > 0);

	    	adapter.notifyDataSetChanged();
		} catch (Exception e) {
			
		}
	}
    
    /**
     * pos holds ascending list positions, and each maps to queue index size-1-pos. Removing from
     * the highest position down keeps the lower positions' indices valid. Example: with [A,B,C]
     * shown as C,B,A, deleting {0,2} removes index 0 (A) first; the queue becomes [B,C], and
     * position 0 then maps to index 1 (C).
     */
    private void deleteItems(int[] pos) {
		try {
	        Queue<HistoryElement> mHistory = History.get().open(this);
	        HistoryElement[] array = new HistoryElement[mHistory.size()];

            for(int i=pos.length-1; i>=0; --i) {
                // Refreshed each pass because the previous removal shifted the queue. The array
                // keeps its original length, and only the first size slots are read.
                mHistory.toArray(array);
                mHistory.remove(array[mHistory.size() - 1 - pos[i]]);
            }

			// Saves the shortened queue and rebuilds the list from it.
			History.get().save( this, mHistory );
			FillList();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Empty override without super, so no view state is saved; the list is rebuilt in onStart
	 * anyway.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
	}
	
	/**
	 * Clears the stored history. The FillList call then empties arrHistory and shows the
	 * no-records label.
	 */
	public void onHistoryClear(View v) {
		History.get().clear(this);
		// отрисовываем Listview
        FillList();
	}

    private void setVisibleListView(boolean visible) {
        // INVISIBLE keeps each view's layout space while the other one is shown.
        lvHistory.setVisibility( !visible ? View.INVISIBLE : View.VISIBLE );
        labelNoRecords.setVisibility( visible ? View.INVISIBLE : View.VISIBLE );
    }
}

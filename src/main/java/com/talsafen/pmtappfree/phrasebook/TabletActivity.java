/*
 * Runs the phrase book on a tablet as two panes: a list of top-level sections on the left and, on
 * the right, a stack of content views (sections, phrases, search results) kept in one placeholder.
 * showView hides and pushes the current view before adding a new one, and back pops the stack,
 * finishing the activity when it is empty. The whole arrangement is saved in onSaveInstanceState
 * and rebuilt by initRootView, which also rebuilds it from scratch when the phrase book changes. A
 * search from the action bar either reuses a search view already in the stack or opens a new one.
 */
package com.talsafen.pmtappfree.phrasebook;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.talsafen.pmtappfree.PMTProjActivity;
import com.talsafen.pmtappfree.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;

import java.util.ArrayList;
import java.util.Stack;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabletActivity extends BaseActivity implements SearchView.OnQueryTextListener
{	

    private ViewGroup viewPlaceHolder;
    private ViewGroup layoutLeft;
    
    /**
     * Views under currentView, bottom first; their layouts stay in viewPlaceHolder but hidden.
     */
    private Stack<BaseView> views=new Stack<BaseView>();
    
    private BaseView currentView;
    private SearchView searchView;
    
    TopLevelSectionsView topLevelSections;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.pb_tablet);
        
        layoutLeft=(ViewGroup)findViewById(R.id.layoutLeft);
        viewPlaceHolder=(ViewGroup)findViewById(R.id.viewPlaceHolder);
        initRootView(savedInstanceState);
	}

	/**
	 * Set when another activity is started from here so the next onResume can tell currentView it
	 * is coming back to the top; cleared right after.
	 */
	private boolean isStacked=false;
	
	/**
	 * Clears both panes first so it can run again when the phrase book changes. With saved state,
	 * views come from their bundles; otherwise a nonzero phraseId extra opens that phrase, looked
	 * up in the phrase book for the intent's languages if the current one lacks it, and anything
	 * else opens the first top-level section.
	 */
	private void initRootView(Bundle savedInstanceState)
	{
		viewPlaceHolder.removeAllViews();
		views.clear();
		if(topLevelSections!=null)
			layoutLeft.removeView(topLevelSections.getView());
		Bundle extras=null;
		if(savedInstanceState!=null)
			topLevelSections=(TopLevelSectionsView)BaseView.restoreView(this, savedInstanceState.getBundle("topLevelSections"));
		else
		{
	        topLevelSections=new TopLevelSectionsView();
	        topLevelSections.select(0);
		}
		layoutLeft.addView(topLevelSections.Create(this),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        
		if(savedInstanceState!=null)
			currentView=BaseView.restoreView(this, savedInstanceState.getBundle("currentView"));
		else
		{
			Intent intent=getIntent();
			if(intent!=null) extras=getIntent().getExtras();
			if(extras!=null)
			{
				int phraseId=extras.getInt("phraseId");
				if(phraseId!=0)
				{
					PhraseBookItem pbItem=_phraseBook.getItem(phraseId);
					if(pbItem!=null)
						currentView=new PhraseView(pbItem,null);
					else
						currentView=new PhraseView(PhraseBookHelper.getPhraseBook(this, PhraseBook.Lang.parseLang(getIntent().getStringExtra("pmt_source"), getIntent().getStringExtra("pmt_target"))).getItem(phraseId),null);
				}
				else
					currentView=new SectionView(_phraseBook.getRootSection().getSubSection(0));
				// Clearing the intent makes later calls take the default branch instead of
				// reopening the same phrase.
				setIntent(null);
			}
			else
				currentView=new SectionView(_phraseBook.getRootSection().getSubSection(0));
		}
		viewPlaceHolder.addView(currentView.Create(this),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		// Stacked views are re-created hidden in the saved bottom-to-top order, so back unwinds
		// them as before.
		if(savedInstanceState!=null)
		{
			ArrayList<Bundle> bundles=savedInstanceState.getParcelableArrayList("viewStack");
			for(int i=0;i<bundles.size();i++)
			{
				BaseView view=BaseView.restoreView(this, bundles.get(i));
				view.Create(this);
				view.Hide();
				viewPlaceHolder.addView(view.getView(),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
				views.push(view);
			}
		}
		
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==259)
		{
        	// If no install is pending, the default phrase book is reloaded and both panes
        	// rebuilt; if none is available or an install is still pending, the activity finishes.
        	if(!PhraseBookHelper.hasInstallingPhraseBook())
        	{
	        	_phraseBook=PhraseBookHelper.getDefaultPhraseBook(this,true);
	        	if(_phraseBook!=null)
	        	{
	        		initRootView(null);
	        		InvalidateOptionsMenu();
	        	}
	        	else
	        		finish();
        	}
        	else
        		finish();
		}
    }
	
	
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		try
		{
			getMenuInflater().inflate(R.menu.menu_phrase_book, menu);
			// In portrait the home item moves to the overflow menu, and on seven-inch tablets the
			// phrase-book picker does too; otherwise both show in the action bar when there is
			// room.
			int showAsAction1=MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT;
			int showAsAction2=showAsAction1;
	    	if(PMTUtils.isPortrait(this))
	    	{
	    		showAsAction1=MenuItem.SHOW_AS_ACTION_NEVER;
	    		if(PMTUtils.isSevenInchesTablet(this)) showAsAction2=MenuItem.SHOW_AS_ACTION_NEVER;
	    	}
			menu.findItem(R.id.menu_home).setShowAsAction(showAsAction1);
			
			menu.findItem(R.id.menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			boolean hasPhraseBook=PhraseBookHelper.hasInstalledPhraseBook(this);
	    	MenuItem phraseItem=menu.findItem(R.id.menu_select_pb);
	    	// The picker only appears when more than one phrase book is installed.
	    	phraseItem.setVisible(hasPhraseBook&&PhraseBookHelper.getInstalledPhraseBook(this).size()>1);
	    	if(hasPhraseBook)
	    	{
	    		phraseItem.setShowAsAction(showAsAction2);
				phraseItem.setTitle(PhraseBookHelper.getDefaultPhraseBook(this, false).getLang().toString());
	    	}
	    	
			MenuItem searchItem=menu.findItem(R.id.menu_search);
			searchView=(SearchView)searchItem.getActionView();
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(this);
			searchView.setQueryHint(getString(R.string.phrase_to_search_hint));
		} catch(RuntimeException  e) {e.printStackTrace();} 
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Rebuilding the menu re-applies the portrait or landscape action placement.
		InvalidateOptionsMenu();
	}

	public boolean onOptionsItemSelected(MenuItem mi) 
	{
		try
		{
			switch (mi.getItemId()) 
			{
				case R.id.menu_select_pb:
					PhraseBookHelper.selectPhraseBook(this, new PhraseBookHelper.ISelectPhraseBookListener()
					{
						@Override
						public void onSelectPhraseBook(PhraseBook.Lang _newLang) 
						{
							// Picking another language reloads the phrase book and rebuilds both
							// panes, dropping the current stack; if it cannot be loaded the
							// activity finishes.
							_phraseBook = PhraseBookHelper.getPhraseBook(TabletActivity.this, _newLang);
							if(_phraseBook != null)
							{
								initRootView(null);
								InvalidateOptionsMenu();
							}
							else
							{
								finish();
							}
						}
					});
					break;
				default:
					return super.onOptionsItemSelected(mi);
			}
		} catch(RuntimeException  e) {}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) 
	{
		super.onSaveInstanceState(bundle);
		bundle.putBundle("topLevelSections", BaseView.saveView(topLevelSections));
		bundle.putBundle("currentView", BaseView.saveView(currentView));
		ArrayList<Bundle> bundles=new ArrayList<Bundle>();
		// Saved bottom-to-top, the order initRootView pushes them back in.
		for(int i=0;i<views.size();i++)
			bundles.add(BaseView.saveView(views.get(i)));
		bundle.putParcelableArrayList("viewStack", bundles);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		PMTProjActivity.enableClipboardCopy = false;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
        currentView.Pause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
        currentView.Resume(isStacked);
        isStacked=false;
	}

	@Override
	public void onSearchPhrase(String pattern) 
	{
		// If a search view is already in the stack, it runs the new search and everything above it
		// is dropped: with stack [A, S, B] and current C, setSize(2) leaves [A, S] and back then
		// removes C and makes S current. Otherwise a new search view is pushed.
		if(!(currentView instanceof SearchPhraseView)) //search not from search view
		{
			
			for(int i=0;i<views.size();i++)  		//search in stack
				if(views.get(i) instanceof SearchPhraseView)
				{
					((SearchPhraseView)views.get(i)).Search(pattern);
					views.setSize(i+1);
					back();
					return;
				}
			showView(new SearchPhraseView(pattern,true)); //not found
		}
		else	//search from search view
			((SearchPhraseView)currentView).Search(pattern);
	}

	@Override
	public void onClickPhrase(PhraseBookItem phrase) 
	{
		showView(new PhraseView(phrase,null));
	}
	@Override
	public void onClickPhrase(PhraseBookItem phrase, String sectionName)
	{
		showView(new PhraseView(phrase,sectionName));
	}


	@Override
	public void onClickSection(PhraseBookSection section) 
	{
		// A top-level section becomes the new root: the stacked views under it are removed from
		// the placeholder and the stack emptied, so back from it finishes the activity.
		showView(new SectionView(section));
		if(section.isTopLevel())
		{
			for(int i=0;i<views.size();i++)
				viewPlaceHolder.removeView(views.get(i).getView());
			views.clear();
		}
	}
	@Override
	public void onClickShow(PhraseBookItem phrase) 
	{
		Bundle bunge=new Bundle();
		bunge.putString("target", phrase.getTranslation());
		Intent intent=new Intent(this,ShowTextActivity.class);
		intent.putExtras(bunge);
		startActivity(intent);
		isStacked=true;
	}
	
	public void back()
	{
		// An empty stack means the root view is showing, so back leaves the activity.
		if(views.empty())
			finish();
		else
		{
			currentView.Pause();
			viewPlaceHolder.removeView(currentView.getView());
			currentView=views.pop();
			currentView.Resume(true);
			currentView.Show();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  
	{  
        boolean retVal=true;
        switch (keyCode)
        {
	        // The back key is always consumed here and handled through the view stack.
	        case KeyEvent.KEYCODE_BACK:
	        	back();
	            break;
	        default:
	        	retVal=super.onKeyDown(keyCode, event);
        }
        return retVal;
    }

	private void showView(BaseView view)
	{
		// currentView is null only before the first view is set; otherwise it is paused, hidden
		// and kept for back.
		if(currentView!=null)
		{
			currentView.Pause();
			currentView.Hide();
			views.push(currentView);
		}
		currentView=view;
		viewPlaceHolder.addView(currentView.Create(this),new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onQueryTextChange(String newText) 
	{
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String pattern) 
	{
		PMTUtils.hideKeyboard(this, searchView.getApplicationWindowToken());
		searchView.clearFocus();
		onSearchPhrase(pattern);
		return true;
	}
}

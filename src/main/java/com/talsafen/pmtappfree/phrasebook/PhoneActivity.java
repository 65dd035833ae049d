/*
 * Phone screen of the phrase book that shows one BaseView at a time inside a placeholder and keeps
 * earlier ones, hidden, on a stack. Clicks on sections, phrases and search results go through
 * showView, which pauses and hides the current screen, pushes it and adds the new one; back() pops
 * the stack and finishes the activity once it is empty. onSaveInstanceState saves the current
 * screen and the stack to bundles, and initRootView rebuilds them. A search field, shown only on
 * the top-level and search screens, feeds onSearchPhrase, and a button switches to another
 * installed phrase book, which rebuilds the root.
 */
package com.talsafen.pmtappfree.phrasebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talsafen.pmtappfree.PMTProjActivity;
import com.talsafen.pmtappfree.R;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;
import com.talsafen.promtservicelib.phrasebook.ShowTextActivity;

import java.util.ArrayList;
import java.util.Stack;

public class PhoneActivity extends BaseActivity implements SearchEdit.OnSearchHandler { 
  /**
   * currentView is the visible screen and is never on the stack; views holds the hidden earlier
   * screens, newest on top.
   */
  private BaseView currentView;
  private Stack<BaseView> views = new Stack<BaseView>();
  
  private Button phraseBookSelect;
	private SearchEdit searchEdit;
  private View layoutSearchPhrase;
  private ViewGroup viewPlaceHolder;
  /**
   * Set when onClickShow starts ShowTextActivity so the next onResume can report that return;
   * cleared after that resume.
   */
  private boolean isStacked = false; 

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pb_phone);
    setTitle(R.string.phrase_book_title);

    phraseBookSelect = (Button)findViewById(R.id.phraseBookSelect);
    
    layoutSearchPhrase = findViewById(R.id.layoutSearchPhrase);
  	searchEdit = new SearchEdit(this);
  	searchEdit.Attach(layoutSearchPhrase);
  	searchEdit.setOnSearchHandler(this);

    viewPlaceHolder = (ViewGroup)findViewById(R.id.viewPlaceHolder);
    
    initRootView(savedInstanceState);
  }

  /**
   * Starts from an empty placeholder and stack, so it can run again when the phrase book changes
   * or preferences return.
   */
  private void initRootView(Bundle savedInstanceState) {
  	viewPlaceHolder.removeAllViews();
  	views.clear();
  	
    if (savedInstanceState != null) {
      currentView = BaseView.restoreView(this, savedInstanceState.getBundle("pbCurrentView"));
    } else {
	    Bundle extras = null;
	    Intent intent = getIntent();
	   
	    if(intent != null) {
	         extras = getIntent().getExtras();
	    }
	     
	    if(extras != null) {
	      // getInt yields 0 when the key is absent, so 0 means no phrase was requested and the
	      // top-level sections are shown.
	      int phraseId = extras.getInt("phraseId");
	      if (phraseId != 0) {
	      	PhraseBookItem pbItem = _phraseBook.getItem(phraseId);
	      	if (pbItem != null)
	          currentView = new PhraseView(pbItem, null);
	        else {
	          // When the item is not found in the book loaded at creation, the languages are
	          // parsed again, the book is loaded once more and the lookup is repeated.
	          PhraseBook.Lang _lang = PhraseBook.Lang.parseLang(getIntent().getStringExtra("pmt_source"), getIntent().getStringExtra("pmt_target"));

	        	PhraseBook  phraseBook = PhraseBookHelper.getPhraseBook(this, _lang);
	          currentView = new PhraseView(phraseBook.getItem(phraseId), null);
	        }
	      }
	      else
	        currentView = new TopLevelSectionsView();
	      
	      // Clearing the intent means a later initRootView(null) finds no extras and starts at the
	      // top-level sections instead of reopening the linked phrase.
	      setIntent(null);
	    } else
	    	currentView = new TopLevelSectionsView();
    }
    

    // The current screen is added first and stays visible; restored stacked screens are added
    // after it and hidden.
    viewPlaceHolder.addView(currentView.Create(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

    if (savedInstanceState != null) {
      ArrayList<Bundle> bundles = savedInstanceState.getParcelableArrayList("viewStack");

      // Bundles were saved bottom of the stack first (views.get(0)), so pushing them in the same
      // order rebuilds the stack with the same top.
      for (int i = 0; i < bundles.size(); i++) {
        BaseView view = BaseView.restoreView(this, bundles.get(i));
        view.Create(this);
        view.Hide();
        viewPlaceHolder.addView(view.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        views.push(view);
      }
    }
    
    updateSearchEdit();
  }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  try {   
	    getMenuInflater().inflate(R.menu.menu_phrase_book, menu);
	  
	  	// Phrase book selection and search are hidden in the menu because this screen has its own
	  	// select button and search field.
	  	menu.findItem(R.id.menu_select_pb).setVisible(false);
	  	menu.findItem(R.id.menu_search).setVisible(false);
	  } catch (RuntimeException rt) {
	  	rt.printStackTrace();
	  }
	  
	  return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onStart() {
	  super.onStart();
	  PMTProjActivity.enableClipboardCopy=false;
	}

  @Override
  protected void onPause() {
    super.onPause();
    currentView.Pause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resume receives true only after onClickShow started ShowTextActivity since the previous
    // resume; for example, show, return, then rotate gives true once and false afterwards.
    currentView.Resume(isStacked);
    isStacked = false;

		// The select button appears only when more than one phrase book is installed, labelled
		// with the default book's language.
		phraseBookSelect.setVisibility(PhraseBookHelper.getInstalledPhraseBook(this).size() > 1 ? View.VISIBLE : View.GONE);
  	if (PhraseBookHelper.getInstalledPhraseBook(this).size() > 1)
  		phraseBookSelect.setText(PhraseBookHelper.getDefaultPhraseBook(this, false).getLang().toString());
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    // The keys pbCurrentView and viewStack must match those read in initRootView.
    bundle.putBundle("pbCurrentView", BaseView.saveView(currentView));

    ArrayList<Bundle> bundles = new ArrayList<Bundle>();
    for (int i = 0; i < views.size(); i++) {
      bundles.add(BaseView.saveView(views.get(i)));
    }
    
    bundle.putParcelableArrayList("viewStack", bundles);
  }  
    
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);    
    
    // On return from preferences the activity finishes if a phrase book is still installing or no
    // default book exists; otherwise the root is rebuilt for the default book and the menu
    // refreshed.
    if (requestCode == START_PREFERENCE_REQUEST_CODE) {
      if (!PhraseBookHelper.hasInstallingPhraseBook()) {
        _phraseBook = PhraseBookHelper.getDefaultPhraseBook(this, true);
        if (_phraseBook != null) {
          initRootView(null);  
          InvalidateOptionsMenu();
       } else
          finish();
      } else
        finish();
    }
  }
	
	@Override
	public void onSearchPhrase(String searchPhrase) {
    // Searching while the search screen is current reruns the query in place, so repeated searches
    // do not pile search screens on the stack.
    if (currentView instanceof SearchPhraseView)
    	((SearchPhraseView)currentView).Search(searchPhrase);
    else
      showView(new SearchPhraseView(searchPhrase, false));
	}

	@Override
	public void onClickPhrase(PhraseBookItem phrase) {
	  showView(new PhraseView(phrase, null));	
	}

	@Override
	public void onClickPhrase(PhraseBookItem phrase, String caption) {
		showView(new PhraseView(phrase, caption));
	}

	@Override
	public void onClickSection(PhraseBookSection section) {
	  showView(new SectionView(section));	
	}
	
	@Override
	public void onClickShow(PhraseBookItem phrase) {
		Bundle bungle = new Bundle();
		bungle.putString("target", phrase.getTranslation());
		
		Intent intent = new Intent(this, ShowTextActivity.class);
		intent.putExtras(bungle);

		startActivity(intent);
		
	  // Set after starting the activity so the following onResume passes true to the current
	  // screen.
	  isStacked = true;
	}
	
	
	@Override
	public void back() {
  	// An empty stack means the current screen is the root, so back leaves the activity.
  	if (views.empty())
  		finish();
  	else {
	    currentView.Pause();
	    // The screen being left is removed from the placeholder and dropped; the popped one was
	    // only hidden, so Show is enough to bring it back.
	    viewPlaceHolder.removeView(currentView.getView());
	    currentView = views.pop();
	    currentView.Resume(true);
	    currentView.Show();
	    
	    updateSearchEdit();
  	}
	}

	public void onSelectPhrasebook(View v) {

   	PhraseBookHelper.selectPhraseBook(this, new PhraseBookHelper.ISelectPhraseBookListener() {
			@Override
			public void onSelectPhraseBook(PhraseBook.Lang _newLang) {
				_phraseBook = PhraseBookHelper.getPhraseBook(PhoneActivity.this, _newLang);
				// A null book for the chosen language ends the activity; otherwise the root is
				// rebuilt for it.
				if (_phraseBook != null) {
					initRootView(null);
						phraseBookSelect.setText(_newLang.toString());
				} else
					finish();
			}
		});

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean res;
    
    switch (keyCode) {
      // The back key goes through back() so it pops one screen at a time instead of closing the
      // activity at once.
      case KeyEvent.KEYCODE_BACK:
      	back();
      	res = true;
      	break;
      	
      default:
      	res = super.onKeyDown(keyCode, event);	
    }
    
    return res;
	}

  /**
   * The new view is added on top of the hidden ones; every stacked screen keeps its view in the
   * placeholder until it is popped.
   */
  private void showView(BaseView view) {
    if (currentView != null) {
      currentView.Pause();
      currentView.Hide();
      views.push(currentView);
    }
    
    currentView = view;
    viewPlaceHolder.addView(currentView.Create(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
  
    updateSearchEdit();
  }
  
  private void updateSearchEdit() {
		try {
			// The field is shown only for the top-level and search screens, and focus is requested
			// on it in either case.
			boolean showSearchEdit = (currentView instanceof TopLevelSectionsView) || (currentView instanceof SearchPhraseView);
			layoutSearchPhrase.setVisibility(showSearchEdit? View.VISIBLE: View.GONE); 
			searchEdit.requestFocus();
		} catch (Exception ex) {
		}  
  }

	@Override
	public void OnClear() {
		
	}

	@Override
	public void OnSearch(String text) {
    onSearchPhrase(text);
	}
}

/*
 * Base activity for the phrase book screens. On creation it reads the source and target language
 * extras from the launching intent and loads the matching phrase book, which subclasses and views
 * then reach through getPhraseBook. It also handles the action bar: the home arrow calls back(),
 * the home menu item finishes the activity, and the search item opens a dialog whose confirmed
 * text goes to onSearchPhrase. The on... methods are empty hooks that subclasses override to react
 * to phrase, section, show and back events.
 */
package com.talsafen.pmtappfree.phrasebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.talsafen.pmtappfree.PMTBaseActivity;
import com.talsafen.pmtappfree.R;
import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;
import com.talsafen.promtservicelib.phrasebook.PhraseBookHelper;

public class BaseActivity extends PMTBaseActivity {
	protected PhraseBook 		  _phraseBook;
	protected PhraseBook.Lang _lang;
	protected static final int START_PREFERENCE_REQUEST_CODE = 259;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both extras must be present, otherwise _lang and _phraseBook stay null and getPhraseBook
		// returns null.
		if ((getIntent().hasExtra("pmt_source")) && (getIntent().hasExtra("pmt_target"))) {
			_lang = PhraseBook.Lang.parseLang(getIntent().getStringExtra("pmt_source"), getIntent().getStringExtra("pmt_target"));
			_phraseBook = PhraseBookHelper.getPhraseBook(this, _lang);
		}
	}
	
	public PhraseBook getPhraseBook() {
	  return _phraseBook;	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
	  try {	
		  switch (mi.getItemId()) {
		  	case android.R.id.home:
		  		back();
		  		return true;
		
			  case R.id.menu_home:
			    finish();
			    return true;  
	
			  case R.id.menu_search:
				  final EditText input = new EditText(this);
				  // The dialog is final so that the key listener below can reach its positive
				  // button.
				  final AlertDialog dlg =	new AlertDialog.Builder(this)
						  .setTitle(getString(R.string.phrase_book_title))
						  .setView(input)
						  .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int whichButton) {
								  onSearchPhrase(input.getText().toString());
							    }
						  })
						  .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int whichButton) {
							  }
						  }).create();
				  					
				  // Enter in the input field confirms the dialog
				  input.setOnKeyListener(new View.OnKeyListener() {
					  @Override
					  public boolean onKey(View v, int keyCode, KeyEvent event) {
						  if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							  PMTUtils.hideKeyboard(BaseActivity.this, input.getApplicationWindowToken());
							  // Pressing Enter clicks the OK button from code, so a key press and
							  // a tap both confirm through the same onSearchPhrase call.
							  dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
						  }
						    
						  // Every Enter event is reported as handled, down or up, so the
						  // single-line input never receives it.
						  return (keyCode == KeyEvent.KEYCODE_ENTER);
					  }
				  });
				  
				  // The keyboard is shown from onShow, after the dialog and its input are on
				  // screen, rather than right after building it.
				  dlg.setOnShowListener( new DialogInterface.OnShowListener() {
					  @Override
					  public void onShow(DialogInterface dialog) {
						  PMTUtils.showKeyboard(BaseActivity.this, input);
					  }
				  });
				  
				  dlg.show();
				  // After opening the dialog, search falls through to the superclass handler like
				  // any other unmatched item.
				  break;
		  }

		  return super.onOptionsItemSelected(mi);
	  } catch (RuntimeException rt) {
	  }

	  // Reached only when a RuntimeException was thrown above; the item is then reported as
	  // handled.
	  return true;
	}

	/**
	 * Empty defaults, so subclasses override only the events they use.
	 */
	public void onSearchPhrase(String searchPhrase) {}	
	public void onClickPhrase(PhraseBookItem phrase) {}
	public void onClickPhrase(PhraseBookItem phrase, String caption) {}	
	public void onClickSection(PhraseBookSection section) {}	
	public void onClickShow(PhraseBookItem phrase) {}	
	public void back() {};
}

/*
 * Search field helper that wraps an EditText and a clear button found in a layout, either attached
 * to an existing layout or inflated by Create. Typing toggles the clear button, which is visible
 * only while the field holds text. Enter hides the keyboard and reports the text to the registered
 * OnSearchHandler through OnSearch, or through OnClear when the text is empty. Attach must run
 * before any method that touches the field or button.
 */
package com.talsafen.pmtappfree.phrasebook;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.talsafen.pmtappfree.R;
import com.talsafen.promtservicelib.PMTUtils;

public class SearchEdit {
	private Activity baseActivity;
	private View view;
	private EditText etPhraseToSearch;
	private ImageButton ibClrText;
	private OnSearchHandler onSearchHandler; 
	
	/**
	 * Callbacks for the owner: OnSearch with the entered text, OnClear when the field is cleared
	 * or Enter is pressed on empty text.
	 */
	public interface OnSearchHandler {
    public void OnSearch(String text);
    public void OnClear();
  }

	public SearchEdit(Activity _baseActivity) {
		baseActivity = _baseActivity;
	}

	public View Create() {
		Attach(baseActivity.getLayoutInflater().inflate(R.layout.search_edit, null));
		return view;
	}

	public void Attach(View _view) {
    etPhraseToSearch = (EditText)_view.findViewById(R.id.edPhraseToSearch);
    etPhraseToSearch.addTextChangedListener(onTextChangedHandler);
    etPhraseToSearch.setOnKeyListener(onKeyListener);

    ibClrText = (ImageButton)_view.findViewById(R.id.ibCleareText);
    // The initial button state matches any text already in the field; INVISIBLE keeps the button's
    // space in the layout.
    ibClrText.setVisibility(etPhraseToSearch.getText().length() != 0? View.VISIBLE: View.INVISIBLE);
    ibClrText.setOnClickListener(onClearClick);
    
    view = _view;
	}
	
	public View getView() {
		return view;
	}
	
	public void setOnSearchHandler(OnSearchHandler _onSearchHandler) {
		onSearchHandler = _onSearchHandler;
	}
  	
  public void clear() {
  	etPhraseToSearch.setText("");
  	ibClrText.setVisibility(View.INVISIBLE);
  }
  
  /**
   * text must not be null; an empty string goes through clear so the button is hidden too.
   */
  public void setText(String text) {
  	if (text.length() == 0)
  		clear();
  	else {
  	  etPhraseToSearch.setText(text);
  	  ibClrText.setVisibility(View.VISIBLE);
  	}
  }
  
  public String getText() {
  	return etPhraseToSearch.getText().toString();
  }

  private View.OnClickListener onClearClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	  	// The keyboard is shown so a new query can be typed right after clearing.
	  	PMTUtils.showKeyboard(baseActivity, etPhraseToSearch);		
        etPhraseToSearch.setText("");
        ibClrText.setVisibility(View.INVISIBLE);
        
  			// The handler is optional; without one, clearing affects only the field.
  			if (onSearchHandler != null)
  				onSearchHandler.OnClear();
		}
  };
  	
  private TextWatcher onTextChangedHandler = new TextWatcher(){  
    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	// Reads the field's current length, so text set from code also updates the button.
    	ibClrText.setVisibility(etPhraseToSearch.getText().length() != 0? View.VISIBLE: View.INVISIBLE);
    }
  };
    
	private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		  // Acts on key down only, so one press triggers one search.
		  if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			  PMTUtils.hideKeyboard(baseActivity, etPhraseToSearch.getApplicationWindowToken());
			  String s = etPhraseToSearch.getText().toString();
			  if (s.length() == 0) {
  				if (onSearchHandler != null)
  					onSearchHandler.OnClear();
			  } else {  
  				if (onSearchHandler != null)
  					onSearchHandler.OnSearch(etPhraseToSearch.getText().toString());
			  }
		  }
		    
		  // Every Enter event is consumed, down or up, so the field never receives it as input.
		  return (keyCode == KeyEvent.KEYCODE_ENTER);
	  }
  };
  
  public void requestFocus() {
  	etPhraseToSearch.requestFocus();
  }

  /**
   * Changes the id of the inner EditText, not of the wrapper's view.
   */
  public void setId(int id) {
  	etPhraseToSearch.setId(id);
  }
}

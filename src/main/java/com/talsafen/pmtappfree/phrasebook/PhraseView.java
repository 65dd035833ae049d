/*
 * Screen showing a single phrase: source text, translation, transcription and an optional caption,
 * with a Show label that hands the phrase to the activity's onClickShow. It is built either from
 * an item and caption, or from a saved bundle, in which case Create looks the item up by id in the
 * activity's phrase book. Save writes the id and caption under the same keys Create reads.
 */
package com.talsafen.pmtappfree.phrasebook;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talsafen.pmtappfree.R;
import com.talsafen.promtservicelib.PhraseBookItem;

public class PhraseView extends BaseView {
	private PhraseBookItem phraseBookItem;
  private String caption; 
  private Bundle bundle;
	private TextView tvTranscription;
	private TextView tvTranslation;
	private TextView tvSource;
	private TextView tvCaption;
	private View vLayoutCaption;
	
  public PhraseView(PhraseBookItem _phraseBookItem, String _caption) {
    this.phraseBookItem = _phraseBookItem;
    this.caption = _caption; 
  }
  
  /**
   * Only the bundle is kept; the item is resolved in Create because the phrase book is reached
   * through the activity.
   */
  public PhraseView(Bundle _bundle) {
    this.bundle = _bundle;
  }
  
  private View.OnClickListener onShowClick = new View.OnClickListener(){
  	@Override
    public void onClick(View view){
			baseActivity.onClickShow(phraseBookItem);
    }
   };
   
	@Override
	public View Create(BaseActivity _baseActivity) {
	  super.Create(_baseActivity);

    try {
    	view = View.inflate(baseActivity, R.layout.pb_phrase, null);
	    
      // Restored state replaces the fields here, after the activity is known, so getPhraseBook can
      // resolve the saved id.
      if (bundle != null) {
        phraseBookItem = _baseActivity.getPhraseBook().getItem(bundle.getInt("phraseId"));
        caption = bundle.getString("caption");
      }
	    
	    
			vLayoutCaption = view.findViewById(R.id.layoutCaption);
	    tvCaption = (TextView)view.findViewById(R.id.caption);
			tvSource = (TextView)view.findViewById(R.id.source);
			tvTranslation = (TextView)view.findViewById(R.id.translation);
			tvTranscription = (TextView)view.findViewById(R.id.transcription);

      tvSource.setText(phraseBookItem.getPhrase());
      tvTranslation.setText(phraseBookItem.getTranslation());
      tvTranscription.setText(phraseBookItem.getTranscription());

      // With no caption the caption layout keeps the visibility set in the layout file.
      if (caption != null) {
      	vLayoutCaption.setVisibility(View.VISIBLE);
      	tvCaption.setText(caption);
      }

    	// The speak label is always hidden; only Show is wired to an action.
    	view.findViewById(R.id.labelSpeak).setVisibility(View.GONE);
    	View labelShow = view.findViewById(R.id.labelShow);
    	labelShow.setOnClickListener(onShowClick);
      
    } catch  (Exception e) {
    	e.printStackTrace();
    }
    
    return (view);
	}
	
	@Override
	public void Save(Bundle bundle) {
	  // phraseBookItem must be set here, since its id is what Create later looks up.
	  bundle.putInt("phraseId", phraseBookItem.getId());
	  bundle.putString("caption", caption);
	};
	
	@Override
	public void Pause() {};
}

/*
 * Phrasebook base page that sends back navigation to a shared phrasebook manager and plays phrases
 * aloud. The manager comes in through setPBManager, and the host activity is kept in onAttach. The
 * audio player is only built in onViewCreated, so isExists, play and stop need the view to exist
 * first.
 */
package com.talsafen.offlinelib.phrasebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.talsafen.offlinelib.BaseFragment;
import com.talsafen.offlinelib.DRAWER_MENU_CMD;
import com.talsafen.offlinelib.PMTProjActivityBase;
import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookAudio;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.TTSEngine;

import java.io.IOException;

public class PBBaseFragment2  extends BaseFragment {

	IPhrasebookManager mManager;

	Activity mAct = null;
	private PhraseBookAudio.Player pbAudio;
	
	/**
	 * Returns false whenever speech is available for the target language. Otherwise it returns
	 * true only for the RU_AR direction, whose transcription is then read in the source language
	 * instead.
	 */
	protected boolean isSpeakTranscription(PhraseBookItem item){
		boolean translAvalable = TTSEngine.isLangAvailable(item.getLang().getTarget());
		if (translAvalable) return false;
		return item.getLang()==PhraseBook.Lang.RU_AR?true: false;
	}
	public Boolean back(){
		  return onPBBackPressed();
	}

	public PBBaseFragment2()
	{

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAct = activity;
	}
	public FragmentManager getPBFragmentManager(){
		return mManager.getPBFragmentManager();
	}
	public IPhrasebookManager getPBManager(){
		return mManager;
	}
	public boolean isExists(PhraseBook.Lang lang,int id){
	   return  pbAudio.isExists(lang,id);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
            // The Up button first asks the manager to pop a phrasebook page. When nothing was
            // popped, the host activity, which must be a PMTProjActivityBase, switches to the
            // translator. Home is always reported as handled.
            if(!onPBBackPressed())
            {
                if(mAct != null){
                    ((PMTProjActivityBase)mAct).onDrawerMenuItemClick(DRAWER_MENU_CMD.TRANSLATOR, null);
                }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
		}
	}
	public Boolean onPBBackPressed(){
		return mManager.onBackPressed();
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pbAudio = new PhraseBookAudio.Player(getContext(),new PhraseBookAudio.APKExtractor(getContext()));
	}
	public void play(PhraseBookItem item) throws IOException {
		// An item whose isAudio flag is 1 plays its recording. Any other value falls back to
		// text-to-speech: the transcription in the source language when isSpeakTranscription
		// allows it, otherwise the translation in the target language.
		if(item.getIsAudio()==1){
			pbAudio.play(item);
		}else if(isSpeakTranscription(item)){
			TTSEngine.speakText(null, item.getTranscription(), item.getLang().getSource(), null,null);
		}else {
		    TTSEngine.speakText(null, item.getTranslation(), item.getLang().getTarget(), null,null);
	    }
	}

	public void setPBManager(IPhrasebookManager manager) {
		mManager = manager;
	}
	public void stop(){
		// Both outputs are stopped, because play may have used either one.
		pbAudio.stop();
		TTSEngine.speakStop();
	}
}

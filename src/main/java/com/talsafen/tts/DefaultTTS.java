/*
 * Implements PromtTTS by forwarding each call to an Android TextToSpeech engine created in the
 * constructor and returning its status codes unchanged.
 */
package com.talsafen.tts;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

public class DefaultTTS extends PromtTTS {

	TextToSpeech mEngine;
	
	public DefaultTTS(Activity appContext, TextToSpeech.OnInitListener listener) { 
		super(appContext, listener);
		
		// The same listener receives TextToSpeech's initialization result. The engine can be used
		// only after that callback reports SUCCESS.
		mEngine = new TextToSpeech(appContext, listener);
	}

	@Override
	public int isLanguageAvailable(Locale loc) {
		return mEngine.isLanguageAvailable(loc);
	}

	@Override
	public boolean isSpeaking() {
		return mEngine.isSpeaking();
	}

	@Override
	public int setLanguage(Locale loc) {
		return mEngine.setLanguage(loc);
	}

	@Override
	public int setOnUtteranceProgressListener(UtteranceProgressListener listener){
		return mEngine.setOnUtteranceProgressListener(listener);
	}

	@SuppressWarnings("deprecation")
	@Override
	public int setOnUtteranceCompletedListener(TextToSpeech.OnUtteranceCompletedListener listener){
		// This listener API is deprecated on Android; the progress listener above is its
		// replacement.
		return mEngine.setOnUtteranceCompletedListener(listener);
	}
	
	@Override
	public int setSpeechRate(float rate) {
		return mEngine.setSpeechRate(rate);
	}

	@Override
	public void shutdown() {
		 mEngine.shutdown();
	}

	/**
	 * Uses the deprecated HashMap overload of TextToSpeech.speak, so queueMode and params follow
	 * that method's rules.
	 */
	@Override
	public int speak(String text, int queueMode, HashMap<String, String> params) {
		return mEngine.speak(text, queueMode, params);
	}
	
		
	@Override
	public int stop() {
		return mEngine.stop();
	}
	
}

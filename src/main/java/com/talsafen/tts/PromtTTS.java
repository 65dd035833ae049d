/*
 * Declares the speech operations that the app calls, and copies TextToSpeech's result constants so
 * results from any subclass compare equal to the platform values.
 */
package com.talsafen.tts;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

public abstract class PromtTTS {
    public static final int LANG_AVAILABLE 			= TextToSpeech.LANG_AVAILABLE;
    public static final int LANG_MISSING_DATA       = TextToSpeech.LANG_MISSING_DATA;
    public static final int LANG_NOT_SUPPORTED      = TextToSpeech.LANG_NOT_SUPPORTED;
    public static final int SUCCESS 				= TextToSpeech.SUCCESS;
    public static final int ERROR 					= TextToSpeech.ERROR;
	
	
	/**
	 * The body is empty. Subclasses such as DefaultTTS must keep and use the activity and listener
	 * themselves.
	 */
	public PromtTTS(Activity mActivity, TextToSpeech.OnInitListener onInitListener) {
	}
	
	abstract public int isLanguageAvailable(Locale loc);
	
	abstract public int setLanguage(Locale loc);
	
	abstract public void shutdown();
	
	abstract public boolean isSpeaking();
	
	abstract public int stop();

	/**
	 * DefaultTTS passes text, queueMode and params unchanged to TextToSpeech.speak, so they take
	 * its queue constants and parameter keys.
	 */
	abstract public int speak(String text, int queueMode, HashMap<String, String> params);
	
	abstract public int setSpeechRate(float rate);
	
	abstract public int setOnUtteranceProgressListener(UtteranceProgressListener listener);
	
	abstract public int setOnUtteranceCompletedListener(TextToSpeech.OnUtteranceCompletedListener listener);

}

/*
 * Keeps one shared PromtTTS engine in static fields for the whole process. init shuts down any
 * previous engine and obtains a new one from the callback. Once the engine reports success,
 * utterance completions and errors are routed through onSpeakCompleted to the Handler last given
 * to speakText. destroy clears the engine, the language cache and that handler, so speaking needs
 * a new init afterwards.
 */
package com.talsafen.promtservicelib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import com.talsafen.tts.PromtTTS;

import java.util.HashMap;
import java.util.Locale;

public class TTSEngine
{

	private static final String LOG_TAG = "TTSEngine";
	private static PromtTTS mTTSEngine;
	private static boolean mInitComplete;
	private static HashMap<String, Boolean> listLangsAvailable;
	private static Object _lock = new Object();
	private static Handler handlerSpeak;

	public static void init(IPromtActivityHelperCallback callback)
	{
		init(callback, null);
	}

	public static void init(IPromtActivityHelperCallback callback, TextToSpeech.OnInitListener callbackOnInit)
	{
		synchronized (_lock)
		{
			log("init()");

			// The previous engine is shut down first. Its failures are ignored so they cannot
			// block creating the new one.
			if (mTTSEngine != null)
			{
				try
				{
					destroy();
				}
				catch (Exception e)
				{

				}
			}

			Activity activity = callback.getActivity();
			if (activity == null) return;
			// A finishing activity still gets destroy, so no stale engine survives and no new one
			// is created.
			if (activity.isFinishing())
			{
				destroy();
				return;
			}

			try
			{
				final TextToSpeech.OnInitListener arg = callbackOnInit;
				mTTSEngine = callback.getTTS(activity, new TextToSpeech.OnInitListener()
				{
					@Override
					@SuppressLint("NewApi")
					public void onInit(int status)
					{
						log("onInit(" + status + ")");
						try
						{
							// Set before the status check, so isInitComplete also turns true after
							// a failed init.
							mInitComplete = true;
							if (status != TextToSpeech.SUCCESS) return;

							mTTSEngine.setOnUtteranceProgressListener(new UtteranceProgressListener()
							{
								@Override
								public void onDone(String utteranceId)
								{
									onSpeakCompleted(utteranceId);
								}

								@Override
								public void onError(String utteranceId)
								{
									onSpeakCompleted(utteranceId);
								}

								@Override
								public void onStart(String utteranceId)
								{

								}
							});

							// The caller hears success only after the progress listener is
							// installed.
							if (arg != null) arg.onInit(status);
						}
						catch (Exception e)
						{
							// If setup fails here, the engine is dropped and the caller receives
							// ERROR instead of the real status.
							destroy();
							if (arg != null) arg.onInit(TextToSpeech.ERROR);
						}
					}
				});
			}
			catch (Exception e)
			{
				destroy();
				if (callbackOnInit != null) callbackOnInit.onInit(TextToSpeech.ERROR);
			}
		}
	}

	private static void log(String msg)
	{
	}

	public static boolean isInitComplete()
	{
		return mInitComplete;
	}

	public static void destroy()
	{
		log("destroy()");
		if (mTTSEngine != null) mTTSEngine.shutdown();
		listLangsAvailable = null;
		handlerSpeak = null;
		mTTSEngine = null;
		mInitComplete = false;
	}

	public static boolean isLangAvailable(int dirId)
	{
		return isLangAvailable(PMTUtils.getLangMarker(dirId));
	}

	public static void speakStop()
	{
		log("speakStop()");
		if (mTTSEngine != null && mTTSEngine.isSpeaking())
		{
			mTTSEngine.stop();
		}
	}

	public static void speakText(Context context, String text, String langMarker, String id, Handler handler)
	{
		log("speakText(" + text + ", " + langMarker + ")");
		if (mTTSEngine == null) return;

		// Interrupts current speech and discards queued speech, so the QUEUE_ADD below effectively
		// starts this text alone.
		mTTSEngine.stop();

		// The language check runs only when a context is given, because its failure is reported
		// with a Toast.
		if (context != null && !PMTUtils.isTTSLanguageAvailable(mTTSEngine, langMarker))
		{
			Toast.makeText(context, R.string.tts_err_lang_not_available, Toast.LENGTH_LONG).show();
			return;
		}

		mTTSEngine.setLanguage(new Locale(langMarker));
		mTTSEngine.setSpeechRate(0.8f);

		HashMap<String,String> myHashAlarm = null;

		// The utterance id is passed only when both id and handler are given. The handler is
		// stored statically, replaces the previous one, and keeps receiving completions until
		// destroy.
		if(id != null && handler != null)
		{
			myHashAlarm = new HashMap<String, String>();
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
			handlerSpeak = handler;
		}
		long r = mTTSEngine.speak(text, TextToSpeech.QUEUE_ADD, myHashAlarm);
		if (r == TextToSpeech.ERROR && context != null) Toast.makeText(context, R.string.tts_err_speak, Toast.LENGTH_LONG).show();
	}

	public static boolean isLangAvailable(String langMarker)
	{
		log("isLangAvailable(" + langMarker + ")");

		if (mTTSEngine == null) return false;

		// Cached answers are reused. Answers computed before init completes are not stored, so
		// they are asked again later.
		if (listLangsAvailable != null && listLangsAvailable.size() > 0)
		{
			if (listLangsAvailable.containsKey(langMarker)) return listLangsAvailable.get(langMarker);
		}

		boolean result = PMTUtils.isTTSLanguageAvailable(mTTSEngine, langMarker);


		if (listLangsAvailable == null) listLangsAvailable = new HashMap<String, Boolean>();
		if (mInitComplete) listLangsAvailable.put(langMarker, result);
		return result;
	}

	/**
	 * Called from the engine's callback. Posts a Message whose obj is the utterance id, and does
	 * nothing if no handler is set.
	 */
	static void onSpeakCompleted(String id)
	{
		log("onSpeakCompleted(" + id + ")");
		Message message = new Message();
		message.obj = id;
		if(handlerSpeak != null) handlerSpeak.sendMessage(message);
	}


}

/*
 * Relays utterance completion from the older TextToSpeech listener interface to
 * TTSEngine.onSpeakCompleted.
 */
package com.talsafen.promtservicelib;

import android.speech.tts.TextToSpeech;

@SuppressWarnings("deprecation")
class TTSEngineUtteranceListener implements TextToSpeech.OnUtteranceCompletedListener
{
	@Override
	public void onUtteranceCompleted(String utteranceId)
	{
		TTSEngine.onSpeakCompleted(utteranceId);	
	}
}

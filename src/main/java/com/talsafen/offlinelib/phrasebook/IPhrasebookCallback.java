package com.talsafen.offlinelib.phrasebook;

import android.app.Activity;

import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

import java.io.IOException;

/**
 * Host of the BaseView screens: gives them the activity and the active phrase book, plays and
 * stops phrase audio, and opens the phrase, section or full-screen view they were clicked for.
 */
public interface IPhrasebookCallback {

	Activity getActivity();

	PhraseBook getPhraseBook();

	void play(PhraseBookItem item) throws IOException;

	void stop();

	boolean isExists(PhraseBook.Lang lang, int id);

	void onClickShow(PhraseBookItem item);

	void onClickPhrase(PhraseBookItem item);

	void onClickPhrase(PhraseBookItem item, String caption);

	void onClickSection(PhraseBookSection section);
}

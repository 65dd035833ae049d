/*
 * Lets a host supply the phrasebook container and fragment manager, track the active book, show
 * items and handle back presses.
 */
package com.talsafen.offlinelib.phrasebook;

import androidx.fragment.app.FragmentManager;

import com.talsafen.promtservicelib.PhraseBook;
import com.talsafen.promtservicelib.PhraseBookItem;

public interface IPhrasebookManager {

	int getPlaceholderId();
	
	FragmentManager getPBFragmentManager();

	PhraseBook getActivePhraseBook();

	void setActivePhraseBook(PhraseBook pb);

	public void showBookItem(PhraseBookItem item);
	
	Boolean onBackPressed();
}

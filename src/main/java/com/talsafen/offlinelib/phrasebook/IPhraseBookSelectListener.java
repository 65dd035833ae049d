package com.talsafen.offlinelib.phrasebook;

import com.talsafen.promtservicelib.PhraseBookItem;
import com.talsafen.promtservicelib.PhraseBookSection;

/**
 * Told when the user picks a section or a phrase in a phrasebook list.
 */
public interface IPhraseBookSelectListener {

	void onSelectSection(PhraseBookSection section);

	void onSelectItem(PhraseBookItem item);
}

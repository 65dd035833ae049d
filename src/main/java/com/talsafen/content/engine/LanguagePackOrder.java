/*
 * Places a newly parsed pack in the list so that packs whose first two directions involve the
 * locale given at construction form a block at the front in arrival order; other packs are
 * appended.
 */
package com.talsafen.content.engine;

import java.util.ArrayList;
import java.util.List;

public class LanguagePackOrder {
	
	private String mLoc;
	
	public LanguagePackOrder (String loc) {
		mLoc = loc;
	}

	public void addLangInfo(LanguagePackInfo langInf,
			List<LanguagePackInfo> listLang) {
		// Only the first two directions are checked against the locale, case-sensitively here but
		// case-insensitively in the loop below.
		if (langInf.getOfflineDirs() == null) {
			listLang.add(langInf);
			return;
		}
		List<String> listLoc = new ArrayList<String>();
		if (langInf.getOfflineDirs().size() > 0) {

			listLoc.add(langInf.getOfflineDirs().get(0).getSource());

			listLoc.add(langInf.getOfflineDirs().get(0).getTarget());

		}

		if (langInf.getOfflineDirs().size() > 1) {

			listLoc.add(langInf.getOfflineDirs().get(1).getSource());

			listLoc.add(langInf.getOfflineDirs().get(1).getTarget());

		}
		int myLoc = listLoc.indexOf(mLoc);
		if (-1 == myLoc) {
			listLang.add(langInf);
			return;
		}

		// Finds the last pack already in the list that involves the locale; with none, -1 puts the
		// new pack at index 0. Example: locale "en", list [fr-de, es-it]; adding en-ru gives
		// [en-ru, fr-de, es-it], then adding de-en inserts at 1.
		int maxIndex = -1;
		for (int i = 0; i < listLang.size(); i++) {
			if (listLang.get(i).getOfflineDirs() != null) {
				if (listLang.get(i).getOfflineDirs().size() > 0
						&& (mLoc.equalsIgnoreCase(listLang.get(i)
								.getOfflineDirs().get(0).getSource())
						|| mLoc.equalsIgnoreCase(listLang
								.get(i).getOfflineDirs().get(0).getTarget()))
						|| listLang.get(i).getOfflineDirs().size() > 1
						&& (mLoc.equalsIgnoreCase(listLang.get(i)
								.getOfflineDirs().get(1).getSource())
						|| mLoc.equalsIgnoreCase(listLang
								.get(i).getOfflineDirs().get(1).getTarget()))) {
					maxIndex = i;
				}

			}
		}

		// setup my place in list
		listLang.add(maxIndex + 1, langInf);

	}

}

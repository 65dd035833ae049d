/*
 * SAX handler that builds one PhraseBookInfo per language pair from the content list. A phrasebook
 * start tag opens a new info; Version and BaseURL end tags fill it from the shared text buffer;
 * the closing phrasebook tag files it into the list and clears it.
 */
package com.talsafen.promtservicelib.phrasebook;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's content list for its phrasebooks:
 * <phrasebook src="en" tgt="ru"><Version>1.0.1</Version><BaseURL>..</BaseURL></phrasebook>.
 * A relative BaseURL is taken relative to the list's own address. A pair listed more than once
 * keeps its highest version.
 */
public class PhraseBookInfoHandler extends DefaultHandler {
	private static final String TAG_PHRASEBOOK = "phrasebook";
	private static final String TAG_VERSION = "Version";
	private static final String TAG_URL = "BaseURL";
	private static final String ATTR_SRC = "src";
	private static final String ATTR_TGT = "tgt";

	private boolean isOk = false;
	/**
	 * Text of the current element; cleared at each start tag so it holds only the latest element's
	 * text.
	 */
	private StringBuilder value = new StringBuilder();
	private List<PhraseBookInfo> phraseBooks = new ArrayList<PhraseBookInfo>();
	private PhraseBookInfo info;

	public PhraseBookInfoHandler() {
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		value.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		value.setLength(0);
		if (TAG_PHRASEBOOK.equalsIgnoreCase(localName)) {
			info = new PhraseBookInfo();
			info.setSource(attributes.getValue(ATTR_SRC));
			info.setTarget(attributes.getValue(ATTR_TGT));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String data = value.toString().trim();
		// Tags outside a phrasebook element are ignored.
		if (info == null)
			return;
		if (TAG_VERSION.equalsIgnoreCase(localName) && !TextUtils.isEmpty(data)) {
			info.setVersion(data);
		} else if (TAG_URL.equalsIgnoreCase(localName) && !TextUtils.isEmpty(data)) {
			info.setUrl(processUrl(data));
		} else if (TAG_PHRASEBOOK.equalsIgnoreCase(localName)) {
			// A pair lacking src or tgt is dropped. Duplicates are found through the
			// case-insensitive pair equality; the new entry replaces the old one when the old has
			// no version or its version string sorts lower, e.g. "1.0.1" against "1.0.2".
			if (info.getSource() != null && info.getTarget() != null) {
				int i = phraseBooks.indexOf(info);
				if (i < 0)
					phraseBooks.add(info);
				else if (phraseBooks.get(i).getVersion() == null || (info.getVersion() != null
						&& phraseBooks.get(i).getVersion().compareTo(info.getVersion()) < 0))
					phraseBooks.set(i, info);
			}
			info = null;
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// Set only when the whole document was parsed.
		isOk = true;
	}

	public boolean isOk() {
		return isOk;
	}

	public List<PhraseBookInfo> getPhraseBooks() {
		return phraseBooks;
	}

	/**
	 * Resolves url against the list's address with java.net.URL: an absolute URL comes back
	 * unchanged, and a string that cannot be resolved is returned as it is.
	 */
	private static String processUrl(String url) {
		try {
			return new URL(new URL(PhraseBookHelper.BASE_URL_FOLDER + PhraseBookHelper.DISCR_FILE), url)
					.toString();
		} catch (Exception e) {
			return url;
		}
	}
}

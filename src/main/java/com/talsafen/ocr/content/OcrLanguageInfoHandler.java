/*
 * Builds the list of OCR languages that a server content list offers, as a SAX handler. Each ocr
 * element opens an OcrLanguageData from its lang and id attributes, and Version and BaseURL fill
 * it. Its end merges the entry into ocrData by language, using compareVersions to pick the entry
 * to keep. Elements outside an ocr entry are skipped because info is then null.
 */
package com.talsafen.ocr.content;

import android.content.Context;
import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the OCR entries of a server content list (the OCR list or the pack catalogue):
 * <ocr lang="eng" id="en"><Version>1.0.0</Version><BaseURL>..</BaseURL></ocr>.
 * Other elements are passed over. A relative BaseURL is taken relative to the OCR list's address.
 * A language listed more than once keeps its highest version.
 */
public class OcrLanguageInfoHandler extends DefaultHandler {
	private static final String TAG_OCR = "ocr";
	private static final String TAG_VERSION = "Version";
	private static final String TAG_URL = "BaseURL";
	private static final String ATTR_LANG = "lang";
	private static final String ATTR_ID = "id";

	private boolean isOk = false;
	private StringBuilder value = new StringBuilder();
	private List<OcrLanguageData> ocrData = new ArrayList<OcrLanguageData>();
	private OcrLanguageData info;

	public OcrLanguageInfoHandler(Context context) {
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		value.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		value.setLength(0);
		if (TAG_OCR.equalsIgnoreCase(localName)) {
			info = new OcrLanguageData();
			info.setLang(attributes.getValue(ATTR_LANG));
			// An entry missing lang or id is dropped when its element ends.
			info.setId(attributes.getValue(ATTR_ID));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String data = value.toString().trim();
		if (info == null)
			return;
		// An empty Version or BaseURL leaves what was set before.
		if (TAG_VERSION.equalsIgnoreCase(localName) && !TextUtils.isEmpty(data)) {
			info.setVersion(data);
		} else if (TAG_URL.equalsIgnoreCase(localName) && !TextUtils.isEmpty(data)) {
			info.setUrl(processUrl(data));
		} else if (TAG_OCR.equalsIgnoreCase(localName)) {
			if (info.getLang() != null && info.getId() != null) {
				// indexOf uses OcrLanguageData.equals, which compares lang ignoring case, so "ENG"
				// and "eng" count as one language.
				int i = ocrData.indexOf(info);
				// A stored entry without a version is always replaced. Otherwise the new entry
				// wins only with a strictly higher version, so an entry without a version never
				// displaces a versioned one, and equal versions keep the first.
				if (i < 0)
					ocrData.add(info);
				else if (ocrData.get(i).getVersion() == null || (info.getVersion() != null
						&& compareVersions(ocrData.get(i).getVersion(), info.getVersion()) < 0))
					ocrData.set(i, info);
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

	public List<OcrLanguageData> getOcrData() {
		return ocrData;
	}

	private static String processUrl(String url) {
		try {
			return new URL(new URL(OcrContentManager.BASE_URL_FOLDER + OcrContentManager.DISCR_FILE), url)
					.toString();
		} catch (Exception e) {
			// A BaseURL that cannot be resolved is kept as written.
			return url;
		}
	}

	/**
	 * Compares dot-separated parts in order, padding the shorter string with "0". Parts are
	 * compared as numbers when both parse, else as strings. For example, "1.10" vs "1.9" gives 1
	 * since 10 > 9, "1.0" vs "1" gives 0, and "1.0b" vs "1.0a" compares "0b" with "0a" and is
	 * positive.
	 */
	public static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int k = 0; k < Math.max(pa.length, pb.length); k++) {
			String x = k < pa.length ? pa[k] : "0";
			String y = k < pb.length ? pb[k] : "0";
			int c;
			try {
				long lx = Long.parseLong(x);
				long ly = Long.parseLong(y);
				c = lx < ly ? -1 : (lx == ly ? 0 : 1);
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}
}

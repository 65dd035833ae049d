/*
 * Collects the file list of one language's OCR data from its config.xml as a SAX handler. Text is
 * gathered per element and used when the element ends: a File start opens a FileInfo, Name, Size
 * and Zipped fill it, and the File end keeps it. isOk and getFiles are read after parsing. The
 * data passed in must already hold its base URL if file URLs are to be set.
 */
package com.talsafen.ocr.content;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the config.xml of one language's OCR data:
 * <OcrData><File><Name>eng.traineddata</Name><Size>3.9</Size><Zipped>2800000</Zipped></File>...</OcrData>.
 * Size is the unpacked size in MB, Zipped the zip's size in bytes; each file is served as
 * <BaseURL>/<Name>.zip. Files without a name are left out and sizes that are no numbers count as 0.
 */
public class OcrLanguageDataHandler extends DefaultHandler {
	private static final String TAG_FILE = "File";
	private static final String TAG_NAME = "Name";
	private static final String TAG_SIZE = "Size";
	private static final String TAG_ZIP = "Zipped";

	private final OcrLanguageData info;
	private boolean isOk = false;
	private StringBuilder value = new StringBuilder();
	private List<OcrLanguageData.FileInfo> files = new ArrayList<OcrLanguageData.FileInfo>();
	private OcrLanguageData.FileInfo file;

	public OcrLanguageDataHandler(OcrLanguageData info) {
		this.info = info;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		value.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Clearing the text here means an end tag sees only the text after the last start tag, so
		// a parent's end never reads its children's text.
		value.setLength(0);
		if (TAG_FILE.equalsIgnoreCase(localName)) {
			file = new OcrLanguageData.FileInfo();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String data = value.toString().trim();
		// Elements outside a File, OcrData itself included, change nothing.
		if (file == null)
			return;
		if (TAG_NAME.equalsIgnoreCase(localName)) {
			file.setFileName(data);
			// The base URL is read when each Name ends; if it is still null then, the file keeps a
			// null URL.
			if (info.getUrl() != null)
				file.setFileUrl(info.getUrl() + "/" + data + ".zip");
		} else if (TAG_SIZE.equalsIgnoreCase(localName)) {
			// An unparsable size keeps the earlier value, which is 0 for a new file.
			try {
				file.setFileSize(Float.parseFloat(data));
			} catch (NumberFormatException e) {
			}
		} else if (TAG_ZIP.equalsIgnoreCase(localName)) {
			try {
				file.setZipFileSize(Long.parseLong(data));
			} catch (NumberFormatException e) {
			}
		} else if (TAG_FILE.equalsIgnoreCase(localName)) {
			if (!TextUtils.isEmpty(file.getFileName()))
				files.add(file);
			file = null;
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		isOk = true;
	}

	public boolean isOk() {
		return isOk;
	}

	public List<OcrLanguageData.FileInfo> getFiles() {
		return files;
	}
}

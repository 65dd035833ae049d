package com.talsafen.promtservicelib.phrasebook;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a phrasebook's config.xml:
 * <phrasebook src="en" tgt="ru"><File><Name>en_ru_text</Name><Size>1.5</Size>
 * <Zipped>650000</Zipped><Type>pbtext</Type></File>...</phrasebook>.
 * Size is the unpacked size in MB, Zipped the zip's size in bytes, Type "pbtext" (the database) or
 * "pbaudio" (the folder of recordings). Each file is served as <BaseURL>/<Name>.zip. In strict
 * mode a config that names another pair fails, and every file needs a name, a known type and sizes
 * that are numbers; otherwise the parse fails. Without it, files lacking a name or type are left
 * out and bad sizes count as 0.
 */
public class PhraseBookConfigHandler extends DefaultHandler {
	private static final String TAG_PHRASEBOOK = "phrasebook";
	private static final String TAG_FILE = "File";
	private static final String TAG_NAME = "Name";
	private static final String TAG_SIZE = "Size";
	private static final String TAG_ZIP = "Zipped";
	private static final String TAG_TYPE = "Type";
	private static final String ATTR_SRC = "src";
	private static final String ATTR_TGT = "tgt";
	private static final String TYPE_TEXT = "pbtext";
	private static final String TYPE_AUDIO = "pbaudio";

	private final PhraseBookInfo info;
	private final boolean strict;
	private boolean isOk = false;
	private StringBuilder value = new StringBuilder();
	private List<PhraseBookInfo.FileInfo> files = new ArrayList<PhraseBookInfo.FileInfo>();
	private PhraseBookInfo.FileInfo file;

	public PhraseBookConfigHandler(PhraseBookInfo info) {
		this(info, false);
	}

	public PhraseBookConfigHandler(PhraseBookInfo info, boolean strict) {
		this.info = info;
		this.strict = strict;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		value.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		value.setLength(0);
		if (TAG_PHRASEBOOK.equalsIgnoreCase(localName)) {
			String src = attributes.getValue(ATTR_SRC);
			String tgt = attributes.getValue(ATTR_TGT);
			if (strict && ((src != null && !info.getSource().equalsIgnoreCase(src))
					|| (tgt != null && !info.getTarget().equalsIgnoreCase(tgt))))
				throw new SAXException("config.xml is not of " + info.toString());
		} else if (TAG_FILE.equalsIgnoreCase(localName)) {
			file = new PhraseBookInfo.FileInfo();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		String data = value.toString().trim();
		if (file == null)
			return;
		if (TAG_NAME.equalsIgnoreCase(localName)) {
			file.setFileName(data);
			if (info.getUrl() != null)
				file.setFileUrl(info.getUrl() + "/" + data + ".zip");
		} else if (TAG_TYPE.equalsIgnoreCase(localName)) {
			file.setFileType(data);
		} else if (TAG_SIZE.equalsIgnoreCase(localName)) {
			try {
				file.setFileSize(Float.parseFloat(data));
			} catch (NumberFormatException e) {
				if (strict)
					throw new SAXException("bad Size " + data);
			}
		} else if (TAG_ZIP.equalsIgnoreCase(localName)) {
			try {
				file.setZipFileSize(Long.parseLong(data));
			} catch (NumberFormatException e) {
				if (strict)
					throw new SAXException("bad Zipped " + data);
			}
		} else if (TAG_FILE.equalsIgnoreCase(localName)) {
			boolean known = TYPE_TEXT.equalsIgnoreCase(file.getFileType())
					|| TYPE_AUDIO.equalsIgnoreCase(file.getFileType());
			if (!TextUtils.isEmpty(file.getFileName()) && known)
				files.add(file);
			else if (strict)
				throw new SAXException("bad File " + file.getFileName());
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

	public List<PhraseBookInfo.FileInfo> getFiles() {
		return files;
	}
}

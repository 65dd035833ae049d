/*
 * Parses a dictionary file-list XML with SAX: each File element becomes a DictFileInfo filled from
 * child elements (type, language or language pair, name, sizes), and at the File end tag
 * checkFilter decides whether it is kept for the chosen language packs. getFiles returns the kept
 * files once parsing ends and isOk is true; it is null when the document had no File element.
 */
package com.talsafen.content.engine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OfflineDictionaryConfigHandler extends DefaultHandler {
	private static final String TAG_FILE = "File";
	private static final String TAG_TYPE = "Type";
	private static final String TAG_LANG = "Lang";

	private static final String TAG_LANG_SRC = "LangSrc";
	private static final String TAG_LANG_TGT = "LangTgt";

	private static final String TAG_NAME = "Name";
	private static final String TAG_SIZE = "Size";
	private static final String TAG_ZIP = "Zipped";

	/**
	 * Adds language fields to FileInfo, which holds the type, name and sizes; it is an inner
	 * class, so each instance belongs to a handler.
	 */
	public class DictFileInfo extends FileInfo {
		String lang;
		String langSrc;
		String langTgt;

		public String getLang() {
			return lang;
		}

		public String getLangSrc() {
			return langSrc;
		}

		public String getLangTgt() {
			return langTgt;
		}

		public void setLang(String lang) {
			this.lang = lang;
		}

		public void setLangSrc(String langSrc) {
			this.langSrc = langSrc;
		}

		public void setLangTgt(String langTgt) {
			this.langTgt = langTgt;
		}

	}

	private StringBuilder value = new StringBuilder();
	private boolean isOk = false;
	private DictFileInfo file;
	/**
	 * Created at the first File end tag, so it stays null for a document with no File element.
	 */
	private List<DictFileInfo> files;
	private List<LanguagePackInfo> filterLangPacks;

	public OfflineDictionaryConfigHandler(List<LanguagePackInfo> filterLangPacks) {
		this.filterLangPacks = filterLangPacks;
	}

	/**
	 * Returns true to drop the file. A null filter keeps everything. DICTIONARY files are kept as
	 * soon as any filter direction exists; DIRECTION files need a direction with the same source
	 * and target; LANGUAGE files need a direction whose source or target is their language; all
	 * matching ignores case. Other types, or a filter with no directions, are dropped. Example:
	 * with en→de, LANGUAGE "de" is kept and DIRECTION fr→de is dropped.
	 */
	private boolean checkFilter(DictFileInfo fileInf) {
		try {
			if (filterLangPacks == null) {
				return false;
			}
			for (LanguagePackInfo packInf : filterLangPacks) {
				List<OfflineDirectionInfo> listDirections = packInf
						.getOfflineDirs();
				for (OfflineDirectionInfo info : listDirections) {
					if (fileInf.getFileType().equalsIgnoreCase("DICTIONARY")) {
						return false;
					} else if (fileInf.getFileType()
							.equalsIgnoreCase("DIRECTION")) {
						if (info.getSource().equalsIgnoreCase(
								fileInf.getLangSrc())
								&& info.getTarget().equalsIgnoreCase(
										fileInf.getLangTgt())) {
							return false;
						}
					} else if (fileInf.getFileType()
							.equalsIgnoreCase("LANGUAGE")) {
						if (info.getSource().equalsIgnoreCase(
								fileInf.getLang())
								|| info.getTarget().equalsIgnoreCase(
										fileInf.getLang())) {
							return false;
						}
					}
				}
			}
			// Reached only when no direction matched, so the file is excluded.
			return true;
		} catch (Exception e) {

		}
		// An exception, such as a null type or null direction list, keeps the file.
		return false;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		value.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		isOk = true;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// The private handler is called only for non-blank text.
		String data = value.toString().trim();
		if (!TextUtils.isEmpty(data)) {
			endElement(localName, data);
		}

		if (TAG_FILE.equalsIgnoreCase(localName)) {
			if (files == null) {
				files = new ArrayList<DictFileInfo>();
			}
			// Each File is recorded at its end tag, after all its children have filled it.
			if (!checkFilter(file)) {
				files.add(file);
			}
			file = null;
		}

	}

	public List<DictFileInfo> getFiles() {
		return files;
	}

	public boolean isOk() {
		return isOk;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		value.setLength(0);
		if (TAG_FILE.equalsIgnoreCase(localName)) {
			file = new DictFileInfo();
		}

	}

	/**
	 * Expects every child tag inside a File, where file is non-null; Name, Size and Zipped go to
	 * the FileInfo setters as raw text.
	 */
	private void endElement(String name, String data) {
		if (TAG_TYPE.equalsIgnoreCase(name)) {
			file.setFileType(data);
		} else if (TAG_LANG.equalsIgnoreCase(name)) {
			file.setLang(data);
		} else if (TAG_LANG_SRC.equalsIgnoreCase(name)) {
			file.setLangSrc(data);
		} else if (TAG_LANG_TGT.equalsIgnoreCase(name)) {
			file.setLangTgt(data);
		} else if (TAG_NAME.equalsIgnoreCase(name)) {
			file.setFileName(data);
		} else if (TAG_SIZE.equalsIgnoreCase(name)) {
			file.setFileSize(data);
		} else if (TAG_ZIP.equalsIgnoreCase(name)) {
			file.setZipFileSize(data);
		}
	}
}

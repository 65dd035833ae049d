package com.talsafen.ocr.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talsafen.promtservicelib.Slid;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognition data of one tesseract language ("eng", "rus", ...) for the language id ("en", "ru",
 * ...): as the server lists it (version, base URL and, once its config.xml is read, its files) or
 * as it is installed. An installed language is kept in the PREF_OCR_DATA preferences:
 * lang + LANG_PREF is its id, lang + LANG_PREF + file the file's size, lang + VER_SUFF its version
 * and lang + FILES_SUFF its files joined by ";". Two datas are equal when they are of the same
 * language.
 */
public class OcrLanguageData {

	public static final String LANG_PREF = "_ocr_id";
	public static final String VER_SUFF = "_ocr_ver";
	public static final String FILES_SUFF = "_ocr_files";

	private static final String OCR_FILE_EXT = ".traineddata";

	/**
	 * One file of the data, served zipped as getFileUrl().
	 */
	public static class FileInfo {
		private String fileName;
		private String fileUrl;
		private float fileSize;
		private long zipFileSize;

		public FileInfo() {
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFileUrl() {
			return fileUrl;
		}

		public void setFileUrl(String fileUrl) {
			this.fileUrl = fileUrl;
		}

		/**
		 * Unpacked size in MB.
		 */
		public float getFileSize() {
			return fileSize;
		}

		public void setFileSize(float fileSize) {
			this.fileSize = fileSize;
		}

		/**
		 * Size of the zip in bytes.
		 */
		public long getZipFileSize() {
			return zipFileSize;
		}

		public void setZipFileSize(long zipFileSize) {
			this.zipFileSize = zipFileSize;
		}
	}

	private String id;
	private String lang;
	private String version;
	private String url;
	private List<FileInfo> files;
	private OcrContentManager.OcrState state = OcrContentManager.OcrState.NotInstalled;

	public OcrLanguageData() {
	}

	/**
	 * The installed data that a file "<lang>.traineddata" of the tessdata folder belongs to; its
	 * version is null when the preferences do not know it.
	 */
	public static OcrLanguageData fromName(String fileName, SharedPreferences prefs) {
		int ext = fileName.indexOf(OCR_FILE_EXT);
		if (ext <= 0)
			return null;
		OcrLanguageData data = new OcrLanguageData();
		String lang = fileName.substring(0, ext);
		data.setLang(lang);
		data.setId(prefs.getString(lang + LANG_PREF, null));
		data.setVersion(prefs.getString(lang + VER_SUFF, null));
		List<FileInfo> files = new ArrayList<FileInfo>();
		String names = prefs.getString(lang + FILES_SUFF, "");
		for (String name : names.split(";")) {
			if (TextUtils.isEmpty(name))
				continue;
			FileInfo fi = new FileInfo();
			fi.setFileName(name);
			fi.setFileSize(prefs.getFloat(lang + LANG_PREF + name, 0f));
			files.add(fi);
		}
		data.setFiles(files);
		data.setState(OcrContentManager.OcrState.Installed);
		return data;
	}

	/**
	 * Language id as the app names languages, e.g. "en".
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Tesseract's name of the language, e.g. "eng".
	 */
	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Base URL of the data on the server; its config.xml and files lie under it.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public OcrContentManager.OcrState getState() {
		return state;
	}

	public void setState(OcrContentManager.OcrState state) {
		this.state = state;
	}

	public List<FileInfo> getFiles() {
		return files;
	}

	public void setFiles(List<FileInfo> files) {
		this.files = files;
	}

	/**
	 * Unpacked size of all files in MB.
	 */
	public float getFileSize() {
		float size = 0f;
		if (files != null)
			for (FileInfo fi : files)
				size += fi.getFileSize();
		return size;
	}

	/**
	 * Size of all zips in bytes.
	 */
	public long getZipFileSize() {
		long size = 0;
		if (files != null)
			for (FileInfo fi : files)
				size += fi.getZipFileSize();
		return size;
	}

	/**
	 * The language's name, or its tesseract name when the app does not know the id.
	 */
	public String getTitle(Context context) {
		String title = id == null ? null : Slid.FromRFCPrefix(id).getLangName(context);
		return TextUtils.isEmpty(title) ? lang : title;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof OcrLanguageData))
			return false;
		OcrLanguageData other = (OcrLanguageData) o;
		return lang != null && lang.equalsIgnoreCase(other.lang);
	}

	@Override
	public int hashCode() {
		return lang == null ? 0 : lang.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return lang;
	}
}

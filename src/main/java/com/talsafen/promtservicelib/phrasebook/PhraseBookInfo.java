package com.talsafen.promtservicelib.phrasebook;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talsafen.promtservicelib.PMTUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A phrasebook of one language pair: as the server lists it (version, base URL and, once its
 * config.xml is read, its files) or as it is installed (version and file sizes kept in the
 * phrasebook preferences under getTextFileName() + "ver" and + type + "size"). Two infos are equal
 * when they are of the same pair.
 */
public class PhraseBookInfo {

	/**
	 * The ordinal is stored, so the order must not change.
	 */
	public enum PhraseBookState {
		NotInstalled, Installing, Installed, HasUpdate, Updating
	}

	/**
	 * One file of a phrasebook: "pbtext" is the phrase database, "pbaudio" the folder of
	 * recordings. The file is served zipped as getFileUrl().
	 */
	public static class FileInfo {
		private String fileName;
		private String fileUrl;
		private String fileType;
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

		public String getFileType() {
			return fileType;
		}

		public void setFileType(String fileType) {
			this.fileType = fileType;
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

	private static final String DB_PREFIX = "phrasebook";
	private static final String AUDIO_PREFIX = "pbaudio";
	private static final String[] FILE_TYPES = {"pbtext", "pbaudio"};

	private String source;
	private String target;
	private String version;
	private String url;
	private List<FileInfo> files;
	private PhraseBookState state = PhraseBookState.NotInstalled;

	public PhraseBookInfo() {
	}

	/**
	 * The installed phrasebook of a database file "phrasebook_<source>_<target>.db"; its version is
	 * empty when the preferences do not know it.
	 */
	public static PhraseBookInfo fromName(String dbName, SharedPreferences prefs) {
		PhraseBookInfo info = new PhraseBookInfo();
		String[] parts = dbName.substring(0, dbName.lastIndexOf(".db")).split("_");
		info.setSource(parts[1]);
		info.setTarget(parts[2]);
		info.setVersion(prefs.getString(dbName + "ver", ""));
		List<FileInfo> files = new ArrayList<FileInfo>();
		for (String type : FILE_TYPES) {
			String key = dbName + type + "size";
			if (prefs.contains(key)) {
				FileInfo fi = new FileInfo();
				fi.setFileType(type);
				fi.setFileSize(prefs.getFloat(key, 0f));
				files.add(fi);
			}
		}
		info.setFiles(files);
		info.setState(PhraseBookState.Installed);
		return info;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Base URL of the phrasebook on the server; its config.xml and files lie under it.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<FileInfo> getFiles() {
		return files;
	}

	public void setFiles(List<FileInfo> files) {
		this.files = files;
	}

	public PhraseBookState getState() {
		return state;
	}

	public void setState(PhraseBookState state) {
		this.state = state;
	}

	/**
	 * The pair's language names, e.g. "English-Russian".
	 */
	public String getTitle(Resources res) {
		return new PMTUtils.Direction(source, target).getTitle(res);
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
	 * Name of the installed database, e.g. "phrasebook_en_ru.db".
	 */
	public String getTextFileName() {
		return String.format("%s_%s_%s.db", DB_PREFIX, source, target).toLowerCase();
	}

	/**
	 * Name of the installed folder of recordings, e.g. "pbaudio_en_ru".
	 */
	public String getAudioFileName() {
		return String.format("%s_%s_%s", AUDIO_PREFIX, source, target).toLowerCase();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof PhraseBookInfo))
			return false;
		PhraseBookInfo other = (PhraseBookInfo) o;
		return source != null && target != null && source.equalsIgnoreCase(other.source)
				&& target.equalsIgnoreCase(other.target);
	}

	@Override
	public int hashCode() {
		return String.format("%s_%s", source, target).toLowerCase().hashCode();
	}

	/**
	 * "<source>_<target>", the form in which the store names a direction.
	 */
	@Override
	public String toString() {
		return String.format("%s_%s", source, target);
	}
}

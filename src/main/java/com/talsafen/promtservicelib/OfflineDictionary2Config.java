/*
 * Parses an offline dictionary configuration XML into a version string, a date, a base URL and a
 * list of file descriptions; the XML comes either from a given stream or from a download over
 * HTTP. The constructor runs the inner pull parser once, and that parser writes straight into the
 * outer object's fields; after that the object is only read. The lookup methods scan the file list
 * in document order and pick entries by type and language ids. getFiles combines those lookups
 * into the set of files needed for a group of translation directions.
 */
package com.talsafen.promtservicelib;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OfflineDictionary2Config {

	/**
	 * Describes one downloadable file: besides the inherited name and sizes, it records which kind
	 * of database the file is. lid is what getLanguageDBInfo matches for language databases, and
	 * srcLid/tgtLid are what getDirectionDBInfo matches for direction databases.
	 */
	public static class FileInfo extends IOfflineDictionaryInstallation.FileInfo {

		enum FileType {
			UNDEFINED,
			DICTIONARY_DATABASE,
			LANGUAGE_DATABASE,
			DIRECTION_DATABASE,
		}

		public FileType fileType;

		public int lid;

		public int srcLid;

		public int tgtLid;

		/**
		 * Copies every field of info; the enum, the ints and the strings are immutable, so the
		 * copy shares no mutable state with info.
		 */
		public FileInfo(FileInfo info) {
			super(info.fileName, info.size, info.zippedSize);
			fileType = info.fileType;
			lid = info.lid;
			srcLid = info.srcLid;
			tgtLid = info.tgtLid;
		}

		/**
		 * Starting values for a File element: any field whose child element is absent stays empty,
		 * zero or UNDEFINED.
		 */
		public FileInfo() {
			super("", 0, 0);
			fileType = FileType.UNDEFINED;
			lid = 0;
			srcLid = 0;
			tgtLid = 0;
		}
	}

	private static final String TAG_ROOT = "OfflineDictionary";
	private static final String TAG_VERSION = "Version";
	private static final String TAG_DATE = "Date";
	private static final String TAG_BASE_URL = "BaseURL";
	private static final String TAG_FILE = "File";
	private static final String TAG_NAME = "Name";
	private static final String TAG_SIZE = "Size";
	private static final String TAG_ZIPPED = "Zipped";
	private static final String TAG_TYPE = "Type";
	private static final String TAG_LANG = "Lang";
	private static final String TAG_LANG_SRC = "LangSrc";
	private static final String TAG_LANG_TGT = "LangTgt";

	private static final String FILE_TYPE_LANGUAGE = "LANGUAGE";
	private static final String FILE_TYPE_DIRECTION = "DIRECTION";
	private static final String FILE_TYPE_DICTIONARY = "DICTIONARY";

	/**
	 * These stay empty strings when the XML has no matching element; a repeated element overwrites
	 * the earlier value.
	 */
	private String version = new String("");
	private String date = new String("");
	private String url = new String("");
	/**
	 * Filled in document order by readFileNode; each lookup below returns the first matching
	 * entry, so that order decides between duplicates.
	 */
	private ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();

	/**
	 * An inner (non-static) class, which lets it assign the enclosing config's fields while it
	 * walks the document.
	 */
	private class ConfigXMLParser {
		private void readData(XmlPullParser parser) throws IOException,
				XmlPullParserException {
			// The parser must already sit on the root start tag, which parse() ensures with
			// nextTag; a different root name throws XmlPullParserException.
			parser.require(XmlPullParser.START_TAG, null, TAG_ROOT);

			// Each child is fully consumed by readText, readFileNode or skip, so the first END_TAG
			// seen here is the root's own end tag.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				String name = parser.getName();

				if (name.equals(TAG_VERSION)) {
					version = readText(parser);
				} else if (name.equals(TAG_DATE)) {
					date = readText(parser);
				} else if (name.equals(TAG_BASE_URL)) {
					url = readText(parser);
				} else if (name.equals(TAG_FILE)) {
					readFileNode(parser);
				} else {
					// Unknown elements are skipped together with their whole subtree, so extra
					// tags do not stop parsing.
					skip(parser);
				}
			}
		}

		private void readFileNode(XmlPullParser parser) throws IOException,
				XmlPullParserException {
			FileInfo fileInfo = new FileInfo();

			parser.require(XmlPullParser.START_TAG, null, TAG_FILE);

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				String name = parser.getName();

				if (name.equals(TAG_NAME)) {
					fileInfo.fileName = readText(parser);
				} else if (name.equals(TAG_SIZE)) {
					// A non-numeric size throws NumberFormatException, which the constructor
					// replaces with "Invalid XML file.".
					fileInfo.size = Integer.valueOf(readText(parser));
				} else if (name.equals(TAG_ZIPPED)) {
					fileInfo.zippedSize = Integer.valueOf(readText(parser));
				} else if (name.equals(TAG_TYPE)) {
					// An unrecognised type string leaves the type UNDEFINED, so none of the typed
					// lookups will return this entry.
					String type = readText(parser);

					if (type.equals(FILE_TYPE_LANGUAGE)) {
						fileInfo.fileType = FileInfo.FileType.LANGUAGE_DATABASE;
					} else if (type.equals(FILE_TYPE_DIRECTION)) {
						fileInfo.fileType = FileInfo.FileType.DIRECTION_DATABASE;
					} else if (type.equals(FILE_TYPE_DICTIONARY)) {
						fileInfo.fileType = FileInfo.FileType.DICTIONARY_DATABASE;
					}
				} else if (name.equals(TAG_LANG)) {
					// PMTUtils turns language names into numeric ids, and the lookups compare
					// these ids, not the names.
					fileInfo.lid = PMTUtils.getLangCode(readText(parser));
				} else if (name.equals(TAG_LANG_SRC)) {
					fileInfo.srcLid = PMTUtils.getLangCode(readText(parser));
				} else if (name.equals(TAG_LANG_TGT)) {
					fileInfo.tgtLid = PMTUtils.getLangCode(readText(parser));
				} else {
					skip(parser);
				}
			}

			// The entry is added even when some children are missing, so it can have an empty name
			// or zero sizes.
			fileInfoList.add(fileInfo);
		}

		/**
		 * Returns the trimmed text of a simple element and leaves the parser on that element's end
		 * tag. For <Version> 1.0 </Version> it returns "1.0". For an empty element, next() yields
		 * END_TAG at once, and "" is returned with the parser already on that end tag.
		 */
		private String readText(XmlPullParser parser) throws IOException,
				XmlPullParserException {
			String result = "";

			if (parser.next() == XmlPullParser.TEXT) {
				result = parser.getText();
				result = trimSpaces(result);
				// Moves onto the closing tag so that the caller's next() continues after this
				// element.
				parser.nextTag();
			}

			return result;
		}

		/**
		 * Consumes the current element and all its descendants by counting depth. For <X><Y/></X>:
		 * depth starts at 1, <Y> makes it 2, </Y> makes it 1, </X> makes it 0, and the loop stops
		 * on X's end tag.
		 */
		private void skip(XmlPullParser parser) throws IOException,
				XmlPullParserException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}

			int depth = 1;

			while (depth != 0) {
				switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
				}
			}
		}

		/**
		 * Strips leading and trailing characters that are Unicode space separators or Java
		 * whitespace; this also removes no-break spaces, which String.trim keeps. For "  ab \n",
		 * first becomes 2 and last becomes 4, giving substring(2, 4) = "ab". An all-blank string
		 * returns "".
		 */
		private String trimSpaces(String str) {
			int first = -1;
			int last = -1;

			for (int i = 0; i < str.length(); i++) {
				if (!Character.isSpaceChar(str.charAt(i)) && !Character.isWhitespace(str.charAt(i))) {
					if (first == -1) {
						first = i;
					}

					// last is kept one past the latest non-blank index, so it can serve directly
					// as the exclusive end for substring.
					last = i + 1;
				}
			}

			if (first == -1) {
				return "";
			}

			return str.substring(first, last);
		}

		public void parse(InputStream in) throws IOException,
				XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// Element names are matched exactly as written, with no namespace handling.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the stream or its XML
			// declaration.
			parser.setInput(in, null);
			parser.nextTag();
			readData(parser);
		}
	}

	/**
	 * Parses the whole stream during construction. Any parse, number-format or I/O failure is
	 * replaced by a plain Exception with the message "Invalid XML file.", with no cause attached.
	 */
	public OfflineDictionary2Config(InputStream in) throws Exception {
		try {
			ConfigXMLParser xmlParser = new ConfigXMLParser();
			xmlParser.parse(in);
		} catch (Exception e) {
			throw new Exception("Invalid XML file.");
		}
	}

	/**
	 * Fetches and parses a config from url, with 10-second connect and read timeouts. The finally
	 * block closes the stream and disconnects whether or not parsing succeeds, and failures
	 * propagate to the caller.
	 */
	public static OfflineDictionary2Config Download(URL url) throws Exception {
		OfflineDictionary2Config res = null;
		InputStream is = null;
		HttpURLConnection urlConnection = null;

		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			// Asks the server to close the connection after this response instead of keeping it
			// alive.
			urlConnection.setRequestProperty("Connection", "close");
			is = new BufferedInputStream(urlConnection.getInputStream());
			res = new OfflineDictionary2Config(is);
		} finally {
			if (is != null) {
				is.close();
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return res;
	}

	public String getDate() {
		return date;
	}

	/**
	 * Returns the first DICTIONARY entry, or null when the config lists none.
	 */
	public FileInfo getDictDBInfo() {
		Iterator<FileInfo> iterator = fileInfoList.iterator();
		FileInfo fi = null;

		while (iterator.hasNext()) {
			fi = iterator.next();

			if (fi.fileType == FileInfo.FileType.DICTIONARY_DATABASE) {
				return fi;
			}
		}

		return null;
	}

	/**
	 * Both ids must match exactly, so A->B and B->A are separate entries.
	 */
	public FileInfo getDirectionDBInfo(int srcLid, int tgtLid) {
		Iterator<FileInfo> iterator = fileInfoList.iterator();
		FileInfo fi = null;

		while (iterator.hasNext()) {
			fi = iterator.next();

			if (fi.fileType == FileInfo.FileType.DIRECTION_DATABASE
					&& fi.srcLid == srcLid && fi.tgtLid == tgtLid) {
				return fi;
			}
		}

		return null;
	}

	/**
	 * Collects the language and direction files that the given directions need, keyed by file
	 * name, so a language shared by several directions appears once. For A->B and A->C the result
	 * holds A, B, C, A->B and A->C. Lookups that find nothing are left out. The dictionary entry
	 * is appended last, after the map values, which come in HashMap order.
	 */
	public ArrayList<FileInfo> getFiles(ArrayList<PMTUtils.Direction> directions) {
		Iterator<PMTUtils.Direction> slidIterator = directions.iterator();
		Map<String, FileInfo> map = new HashMap<String, FileInfo>();

		while (slidIterator.hasNext()) {
			PMTUtils.Direction direction = slidIterator.next();
			FileInfo srcFileInfo = getLanguageDBInfo(direction.srcLid);
			if (srcFileInfo != null) {
				map.put(srcFileInfo.fileName, srcFileInfo);
			}
			FileInfo tgtFileInfo = getLanguageDBInfo(direction.tgtLid);
			if (tgtFileInfo != null) {
				map.put(tgtFileInfo.fileName, tgtFileInfo);
			}
			FileInfo dirFileInfo = getDirectionDBInfo(
					direction.srcLid, direction.tgtLid);
			if (dirFileInfo != null) {
				map.put(dirFileInfo.fileName, dirFileInfo);
			}
		}

		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		Iterator<FileInfo> iterator = map.values().iterator();

		while (iterator.hasNext()) {
			list.add(iterator.next());
		}

		FileInfo fi = getDictDBInfo();
		list.add(fi);

		return list;
	}

	public FileInfo getLanguageDBInfo(int lid) {
		Iterator<FileInfo> iterator = fileInfoList.iterator();
		FileInfo fi = null;

		while (iterator.hasNext()) {
			fi = iterator.next();

			if (fi.fileType == FileInfo.FileType.LANGUAGE_DATABASE
					&& fi.lid == lid) {
				return fi;
			}
		}

		return null;
	}

	public String getURL() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Returns a new list in config order that holds the same entry objects, not copies;
	 * listLanguageDBInfo works the same way.
	 */
	public ArrayList<FileInfo> listDirectionDBInfo() {
		Iterator<FileInfo> iterator = fileInfoList.iterator();
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		FileInfo fi = null;

		while (iterator.hasNext()) {
			fi = iterator.next();

			if (fi.fileType == FileInfo.FileType.DIRECTION_DATABASE) {
				list.add(fi);
			}
		}

		return list;
	}

	public ArrayList<FileInfo> listLanguageDBInfo() {
		Iterator<FileInfo> iterator = fileInfoList.iterator();
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		FileInfo fi = null;

		while (iterator.hasNext()) {
			fi = iterator.next();

			if (fi.fileType == FileInfo.FileType.LANGUAGE_DATABASE) {
				list.add(fi);
			}
		}

		return list;
	}

}

/*
 * Reports what an offline dictionary directory holds by reading its config.xml and checking which
 * of the listed files exist on disk. The config is parsed lazily on first use and kept until
 * close(). Each ...Info method wraps a config entry in a FileInfo whose installed flag records
 * whether the file existed at that moment. Databases are opened read-only on demand, checked
 * against a BINDING option, and cached by file name until close(). On top of this it lists
 * directions, works out which files to install or delete, and sums sizes.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OfflineDictionary2Installation implements
		IOfflineDictionaryInstallation {

	/**
	 * Adds an installed flag, which getFileInfo sets from file existence when it builds the
	 * wrapper; the flag is a snapshot and is not updated later.
	 */
	public static class FileInfo extends OfflineDictionary2Config.FileInfo {

		public boolean installed = false;

		FileInfo(OfflineDictionary2Config.FileInfo fi) {
			super(fi);
		}

		FileInfo() {
			super();
		}
	}

	/**
	 * Holds the parsed config.xml; it is null until getConfig first succeeds, and null again after
	 * close().
	 */
	OfflineDictionary2Config mConfig;
	/**
	 * Open databases keyed by file name; only databases that passed checkBinding are stored here.
	 */
	HashMap<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
	File mDirectory;
	Context mContext;
	/**
	 * When true, getDirections limits and orders the directions by the dir_internal resource
	 * array.
	 */
	boolean mFilter;

	public OfflineDictionary2Installation(File offlineDictDir,
			Context context, boolean filter) {
		mDirectory = offlineDictDir;
		mContext = context;
		mFilter = filter;
	}

	/**
	 * Returns the cached database or opens it. The result is null when the file is missing or its
	 * binding does not match. Failures are not cached, so a later call tries again.
	 */
	private SQLiteDatabase getDatabase(String fileName) {
		SQLiteDatabase result = null;
		result = databases.get(fileName);

		if (result != null) {
			return result;
		}

		// The path is the directory, then "//", then the name; getFileInfo builds the same path,
		// so its existence check agrees with what is opened here.
		File file = new File(mDirectory + "//" + fileName);

		if (!file.exists()) {
			return null;
		}

		// Opened read-only and without localized collators, so opening needs no write access to
		// the file.
		result = SQLiteDatabase
				.openDatabase(file.getPath(), null,
						SQLiteDatabase.OPEN_READONLY
								| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		if (result != null) {
			if (!checkBinding(result, file.getName())) {
				result = null;
			}
		}

		if (result != null) {
			databases.put(fileName, result);
		}

		return result;
	}

	private FileInfo getFileInfo(OfflineDictionary2Config.FileInfo fi) {
		FileInfo fileInfo = new FileInfo(fi);
		File file = new File(mDirectory + "//" + fileInfo.fileName);
		fileInfo.installed = file.exists();
		return fileInfo;
	}

	@Override
	public void close() {	
		Iterator<SQLiteDatabase> iterator = databases.values().iterator();
		
		while (iterator.hasNext()) {
			SQLiteDatabase db = iterator.next();
			db.close();
		}
		
		databases.clear();
		mConfig = null;
	}

	@Override
	public OfflineDictionary2Config getConfig() throws IOException {
		if (mConfig == null) {
			InputStream in = null;

			try {
				File configFile = new File(mDirectory.getPath().concat(
						"/config.xml"));
				in = new FileInputStream(configFile);
				mConfig = new OfflineDictionary2Config(in);
			} catch (Exception e) {
				throw rethrow(new Exception("Invalid file format: config.xml"));
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		return mConfig;
	}

	@Override
	public String getDate() throws IOException {
		return getConfig().getDate();
	}

	/**
	 * Returns null when the dictionary is not listed or not on disk; otherwise it returns the
	 * cached or newly opened database, which is still null if the binding check fails.
	 * getDirectionDB and getLanguageDB follow the same steps.
	 */
	public SQLiteDatabase getDictDB() throws IOException {
		FileInfo info = getDictDBInfo();

		if (info == null || !info.installed) {
			return null;
		}

		return getDatabase(info.fileName);
	}

	public FileInfo getDictDBInfo() throws IOException {
		OfflineDictionary2Config.FileInfo fi = getConfig().getDictDBInfo();

		if (fi == null) {
			return null;
		}

		return getFileInfo(fi);
	}

	public SQLiteDatabase getDirectionDB(int srcLid, int tgtLid)
			throws IOException {
		FileInfo info = getDirectionDBInfo(srcLid, tgtLid);

		if (info == null || !info.installed) {
			return null;
		}

		return getDatabase(info.fileName);
	}

	public FileInfo getDirectionDBInfo(int srcLid, int tgtLid)
			throws IOException {
		OfflineDictionary2Config.FileInfo fi = getConfig().getDirectionDBInfo(
				srcLid, tgtLid);

		if (fi == null) {
			return null;
		}

		return getFileInfo(fi);
	}

	@Override
	public ArrayList<DirectionInfo> getDirections() throws IOException {
		ArrayList<DirectionInfo> list = new ArrayList<DirectionInfo>();

		try {
			if (mFilter) {
				String[] settings = mContext.getResources().getStringArray(
						R.array.dir_internal);

				for (String s : settings) {
					String srcLang = s.substring(0, s.indexOf("_"));
					String tgtLang = s.substring(s.indexOf("_") + 1);
					// This list is rebuilt for every array entry, so file existence is checked
					// again each time.
					Iterator<FileInfo> iterator = listDirectionDBInfo()
							.iterator();

					while (iterator.hasNext()) {
						FileInfo info = iterator.next();

						if (PMTUtils.getLangCode(srcLang) == info.srcLid
								&& PMTUtils.getLangCode(tgtLang) == info.tgtLid) {
							DirectionInfo directionInfo = new DirectionInfo(
									info.srcLid, info.tgtLid, info.installed);
							list.add(directionInfo);
							break;
						}
					}
				}

				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
			list.clear();
		}

		Iterator<FileInfo> iterator = listDirectionDBInfo().iterator();

		while (iterator.hasNext()) {
			FileInfo info = iterator.next();

			DirectionInfo directionInfo = new DirectionInfo(info.srcLid,
					info.tgtLid, info.installed);
			list.add(directionInfo);
		}

		return list;
	}

	@Override
	public ArrayList<IOfflineDictionaryInstallation.FileInfo> getFilesToDelete(
			PMTUtils.Direction direction) throws IOException {
		FileInfo fileInfo = getDirectionDBInfo(direction.srcLid,
				direction.tgtLid);
		boolean canDelSrc = true;
		boolean canDelTgt = true;
		Iterator<FileInfo> iterator = listDirectionDBInfo().iterator();

		while (iterator.hasNext()) {
			FileInfo info = iterator.next();

			// Skips directions that are not installed, and skips the direction being deleted,
			// compared by file name.
			if (!info.installed || info.fileName.equals(fileInfo.fileName)) {
				continue;
			}

			if (info.srcLid == direction.srcLid || info.tgtLid == direction.srcLid) {
				canDelSrc = false;
			}

			if (info.srcLid == direction.tgtLid || info.tgtLid == direction.tgtLid) {
				canDelTgt = false;
			}
		}

		ArrayList<IOfflineDictionaryInstallation.FileInfo> list = new ArrayList<IOfflineDictionaryInstallation.FileInfo>();
		list.add(fileInfo);

		if (canDelSrc) {
			fileInfo = getLanguageDBInfo(direction.srcLid);
			list.add(fileInfo);
		}

		if (canDelTgt) {
			fileInfo = getLanguageDBInfo(direction.tgtLid);
			list.add(fileInfo);
		}

		return list;
	}

	@Override
	public ArrayList<IOfflineDictionaryInstallation.FileInfo> getFilesToInstall(
			ArrayList<PMTUtils.Direction> directions) throws IOException {
		Iterator<PMTUtils.Direction> slidIterator = directions.iterator();
		Map<String, IOfflineDictionaryInstallation.FileInfo> map = new HashMap<String, IOfflineDictionaryInstallation.FileInfo>();

		while (slidIterator.hasNext()) {
			PMTUtils.Direction direction = slidIterator.next();
			FileInfo srcFileInfo = getLanguageDBInfo(direction.srcLid);

			if (!srcFileInfo.installed) {
				map.put(srcFileInfo.fileName, srcFileInfo);
			}

			FileInfo tgtFileInfo = getLanguageDBInfo(direction.tgtLid);

			if (!tgtFileInfo.installed) {
				map.put(tgtFileInfo.fileName, tgtFileInfo);
			}

			FileInfo dirFileInfo = getDirectionDBInfo(
					direction.srcLid, direction.tgtLid);

			if (!dirFileInfo.installed) {
				map.put(dirFileInfo.fileName, dirFileInfo);
			}
		}

		ArrayList<IOfflineDictionaryInstallation.FileInfo> list = new ArrayList<IOfflineDictionaryInstallation.FileInfo>();
		Iterator<IOfflineDictionaryInstallation.FileInfo> iterator = map
				.values().iterator();

		while (iterator.hasNext()) {
			list.add(iterator.next());
		}

		FileInfo fi = getDictDBInfo();
		list.add(fi);

		return list;
	}

	public SQLiteDatabase getLanguageDB(int lid) throws IOException {
		FileInfo info = getLanguageDBInfo(lid);

		if (info == null || !info.installed) {
			return null;
		}

		return getDatabase(info.fileName);
	}

	public FileInfo getLanguageDBInfo(int lid) throws IOException {
		OfflineDictionary2Config.FileInfo fi = getConfig().getLanguageDBInfo(
				lid);

		if (fi == null) {
			return null;
		}

		return getFileInfo(fi);
	}

	@Override
	public long getSize() throws IOException {
		long size = 0;
		Iterator<FileInfo> iterator = listDirectionDBInfo().iterator();
		FileInfo info = null;

		while (iterator.hasNext()) {
			info = iterator.next();

			if (info.installed) {
				size += info.size;
			}
		}

		iterator = listLanguageDBInfo().iterator();

		while (iterator.hasNext()) {
			info = iterator.next();

			if (info.installed) {
				size += info.size;
			}
		}

		info = getDictDBInfo();
		size += info.size;
		return size;
	}

	@Override
	public String getURL() throws IOException {
		return getConfig().getURL();
	}

	@Override
	public String getVersion() throws IOException {
		return getConfig().getVersion();
	}

	@Override
	public boolean hasAllDirectionsInstalled() throws IOException {
		Iterator<DirectionInfo> iterator = getDirections().iterator();
		DirectionInfo directionInfo = null;

		while (iterator.hasNext()) {
			directionInfo = iterator.next();

			if (!directionInfo.installed) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean isEmpty() throws IOException {
		Iterator<DirectionInfo> iterator = getDirections().iterator();
		DirectionInfo directionInfo = null;

		while (iterator.hasNext()) {
			directionInfo = iterator.next();

			if (directionInfo.installed) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean isValid() {
		try {
			getConfig();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Wraps each config entry with a fresh existence check; the results are new objects, so
	 * changing them does not affect the config. listLanguageDBInfo works the same way.
	 */
	public ArrayList<FileInfo> listDirectionDBInfo() throws IOException {
		Iterator<OfflineDictionary2Config.FileInfo> iterator = getConfig()
				.listDirectionDBInfo().iterator();
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();

		while (iterator.hasNext()) {
			list.add(getFileInfo(iterator.next()));
		}

		return list;
	}

	public ArrayList<FileInfo> listLanguageDBInfo() throws IOException {
		Iterator<OfflineDictionary2Config.FileInfo> iterator = getConfig()
				.listLanguageDBInfo().iterator();
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();

		while (iterator.hasNext()) {
			list.add(getFileInfo(iterator.next()));
		}

		return list;
	}

	/**
	 * Reads the BINDING row from the OPTIONS table and accepts the database only when its value
	 * equals what PMTUtils returns for a fixed sentence plus this file's name. A file opened under
	 * a different name therefore fails, and a missing row means rejection.
	 */
	private boolean checkBinding(SQLiteDatabase result, String dbfileName) {
		Cursor cursor = result
				.rawQuery("SELECT OPTIONS.name, OPTIONS.value FROM OPTIONS WHERE OPTIONS.name = 'BINDING';", new String[0] );
		
		cursor.moveToFirst();
		
		if (cursor.isAfterLast()) {
			return false;
		}
		
		String val = PMTUtils.obfuscate("This is offline dictionary file " + dbfileName, mContext);		
		boolean result2 = val.equals(cursor.getString(1));
		return result2;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so the original Throwable is thrown
		// unchanged; the RuntimeException return type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}

}

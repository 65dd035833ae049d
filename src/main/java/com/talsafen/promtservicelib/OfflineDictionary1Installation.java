/*
 * Serves a single SQLite dictionary file. getDatabase opens it read-only on first use and caches
 * the handle; close releases it, so the next getDatabase call reopens it. Date and version come
 * from the OPTIONS table through getOption, while the direction list and install status are fixed
 * values.
 */
package com.talsafen.promtservicelib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

public class OfflineDictionary1Installation implements IOfflineDictionaryInstallation {

	/**
	 * Null until the first getDatabase call, and null again after close.
	 */
	private SQLiteDatabase database = null;
	private File dbFile;
	
	public OfflineDictionary1Installation(File dbFile) {
		super();
		this.dbFile = dbFile;
	}

	@Override
	public void close() {
		if (database != null) database.close();
		database = null;
	}

	/**
	 * Returns the value of the first OPTIONS row with this name, or an empty string when no such
	 * row exists.
	 */
	public String getOption(String name) {
		Cursor cursor = getDatabase().rawQuery("SELECT value FROM OPTIONS WHERE name = ?;", new String[] {name});
		String result = "";
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}
	
	public SQLiteDatabase getDatabase() {
		if (database == null) {
			// NO_LOCALIZED_COLLATORS opens the database without the LOCALIZED collator, so queries
			// against it cannot use that collation.
			database=SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		return database;
	}

	@Override
	public String getDate() {
		return getOption("DATE");
	}

	@Override
	public ArrayList<DirectionInfo> getDirections() {
		ArrayList<DirectionInfo> result = new ArrayList<IOfflineDictionaryInstallation.DirectionInfo>();
		result.add(new DirectionInfo(Slid.Russian.Id(), Slid.English.Id(), true));
		result.add(new DirectionInfo(Slid.English.Id(), Slid.Russian.Id(), true));
		result.add(new DirectionInfo(Slid.Russian.Id(), Slid.German.Id(), true));
		result.add(new DirectionInfo(Slid.German.Id(), Slid.Russian.Id(), true));
		result.add(new DirectionInfo(Slid.Russian.Id(), Slid.French.Id(), true));
		result.add(new DirectionInfo(Slid.French.Id(), Slid.Russian.Id(), true));
		result.add(new DirectionInfo(Slid.Russian.Id(), Slid.Spanish.Id(), true));
		result.add(new DirectionInfo(Slid.Spanish.Id(), Slid.Russian.Id(), true));
		result.add(new DirectionInfo(Slid.Italian.Id(), Slid.Russian.Id(), true));
		return result;	}
	
	@Override
	public ArrayList<FileInfo> getFilesToInstall(ArrayList<PMTUtils.Direction> directions) {
		return new ArrayList<IOfflineDictionaryInstallation.FileInfo>();
	}

	@Override
	public ArrayList<FileInfo> getFilesToDelete(PMTUtils.Direction direction) {
		return new ArrayList<IOfflineDictionaryInstallation.FileInfo>();
	}

	@Override
	public boolean hasAllDirectionsInstalled() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String getVersion() {
		return getOption("VERSION");
	}

	@Override
	public long getSize() {
		// File.length returns 0 when the file does not exist.
		return dbFile.length();
	}

	@Override
	public OfflineDictionary2Config getConfig() {
		return null;
	}

	@Override
	public String getURL() {
		return "";
	}

}

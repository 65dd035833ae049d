package com.talsafen.promtservicelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the app keeps its downloaded data (phrasebook databases and recordings, OCR data, offline
 * directions): in the app's folder on the device's shared storage, or on a removable SD card. The
 * choice is kept in preferences; changing it moves the data.
 */
public class DataLocationManager {

	public enum DataLocation {
		LocationInternal,
		LocationExternal
	}

	/**
	 * Told before the data is moved, which may refuse it, and after, with the result.
	 */
	public interface IChangeLocationCB {
		boolean onBeforeChangeLocation();

		void onAfterChangeLocation(boolean success);
	}

	private static final String PREF_NAME = "DataLocationPref";
	private static final String PREF_LOCATION = "location";
	private static final String DIR_DATABASES = "databases";
	private static final String DIR_AUDIO = "audio";
	private static final String DIR_OCR = "ocr";
	private static final String DIR_OFFLINE = "offline";
	/**
	 * The folders that move with the data location.
	 */
	private static final String[] DATA_DIRS = {DIR_DATABASES, DIR_AUDIO, DIR_OCR, DIR_OFFLINE};

	private static volatile boolean inProcess = false;

	public static DataLocation getDataLocation(Context context) {
		String name = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getString(PREF_LOCATION, DataLocation.LocationInternal.name());
		try {
			return DataLocation.valueOf(name);
		} catch (IllegalArgumentException e) {
			return DataLocation.LocationInternal;
		}
	}

	private static void setDataLocation(Context context, DataLocation location) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(PREF_LOCATION, location.name()).commit();
	}

	/**
	 * The root folder of the data at its current location.
	 */
	public static String getDataLocationPath(Context context) {
		return getDataLocationPath(context, getDataLocation(context));
	}

	/**
	 * The root folder of the data at the given location; "" for the SD card when there is none.
	 */
	public static String getDataLocationPath(Context context, DataLocation location) {
		if (location == DataLocation.LocationExternal) {
			String path = PMTUtils.getExternalFilesDir2(context);
			return path != null ? path : "";
		}
		return PMTUtils.getExternalFilesDir(context);
	}

	public static boolean isExternalSDCardExist(Context context) {
		return PMTUtils.getExternalFilesDir2(context) != null;
	}

	/**
	 * True while data is being moved.
	 */
	public static boolean isInProcess() {
		return inProcess;
	}

	public static File getDataBasesDir(Context context) {
		File dir = new File(getDataLocationPath(context), DIR_DATABASES);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	public static File getDatabasePath(Context context, String name) {
		return new File(getDataBasesDir(context), name);
	}

	public static String[] databaseList(Context context) {
		String[] list = getDataBasesDir(context).list();
		return list != null ? list : new String[0];
	}

	public static boolean deleteDatabase(Context context, String name) {
		return SQLiteDatabase.deleteDatabase(getDatabasePath(context, name));
	}

	public static String getAudioDirectory(Context context) {
		File dir = new File(getDataLocationPath(context), DIR_AUDIO);
		if (!dir.exists())
			dir.mkdirs();
		return dir.getPath();
	}

	public static String getOcrDir(Context context) {
		File dir = new File(getDataLocationPath(context), DIR_OCR);
		if (!dir.exists())
			dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * Moves the data to the new location behind a progress dialog; onDismiss is called when that
	 * closes. The location changes only when every folder was copied; the old copies are deleted
	 * then.
	 */
	public static void dialogChangeLocation(final Context context, final DataLocation location,
			final IChangeLocationCB callback, final DialogInterface.OnDismissListener onDismiss) {
		if (callback != null && !callback.onBeforeChangeLocation()) {
			if (onDismiss != null)
				onDismiss.onDismiss(null);
			return;
		}
		inProcess = true;
		final ProgressDialog progress = Dialogs.showProgress(context, R.string.core_data_moving);
		progress.setOnDismissListener(onDismiss);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return moveData(context, location);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				inProcess = false;
				if (callback != null)
					callback.onAfterChangeLocation(result);
				Dialogs.closeProgress(progress);
			}
		}.execute();
	}

	private static boolean moveData(Context context, DataLocation location) {
		String from = getDataLocationPath(context);
		String to = getDataLocationPath(context, location);
		if (to.length() == 0)
			return false;
		if (!from.equals(to)) {
			List<File> copied = new ArrayList<File>();
			for (String name : DATA_DIRS) {
				File src = new File(from, name);
				if (!src.exists())
					continue;
				File dst = new File(to, name);
				copied.add(dst);
				if (!PMTUtils.copyDirectory(src, dst, null)) {
					// The data stays where it was; the partial copies go.
					for (File f : copied)
						PMTUtils.deleteDirectory(f);
					return false;
				}
			}
			for (String name : DATA_DIRS)
				PMTUtils.deleteDirectory(new File(from, name));
		}
		setDataLocation(context, location);
		return true;
	}
}

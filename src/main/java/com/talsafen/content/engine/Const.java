/*
 * Holds the constants the content engine shares: server paths, local file and folder names,
 * preference keys, and the content database name and schema version. getFolderDownload turns one
 * of the ID_FOLDER_TEMP_* numbers into an absolute download folder under the app's external files
 * directory. getFolderTemp is the same call with an id that matches none of them.
 */
package com.talsafen.content.engine;

import android.content.Context;

import com.talsafen.promtservicelib.PMTUtils;

public class Const {
	public static final String 					BASE_URL = "https://download.translate.ru";
	public static final String                  BASE_URL_FOLDER = BASE_URL + "/offlinedict/android";
	public static final String 					BASE_URL_FOLDER_ID = "BASE_URL_FOLDER_ID";
	public static final String					URL_FOLDER = "/offlinedict/android";

	public static final int 					VERSION_CONTENT = 3;
	/**
	 * Passed as the database version argument when ContentStore builds its SQLiteHelper.
	 */
	public static final int 					VERSION_CONTENT_DATABASE = 4;
	/**
	 * These ids are the values getFolderDownload switches on; each maps to one of the private
	 * FOLDER_TEMP_* subfolder names below.
	 */
	public static final int 					ID_FOLDER_TEMP_LANGPACK = 1;
	public static final int 					ID_FOLDER_TEMP_PHRASEBOOKS = 2;
	public static final int 					ID_FOLDER_TEMP_DICTS = 3;
	public static final int 					ID_FOLDER_TEMP_OCR = 4;

    public static final long                  POPUP_NOTIFICATION_DELAY = 5000;

	public static final String 					FILE_CONFIG = "/config.xml";
	public static final String 					FILE_DISCR = "/mobileContentOne4.xml";
	public static final String 					FILE_LP_DESCR_LOC = "lp_descr_loc.xml";
	public static final String 					FILE_TOPICS_LOC = "topics_loc.xml";
	public static final String 					FOLDER_DOWNLOAD = "/download";
	public static final String 					FOLDER_FLAG_IMAGE = "/flag";
	public static final String 					FOLDER_LOCAL_DIRS = "/offline";
	public static final String 					FOLDER_LOCAL_DICTS = "/offlineDict";
	/**
	 * Private because callers reach these subfolders only through getFolderDownload.
	 */
	private static final String					FOLDER_TEMP_LANGPACK = "/langpack";
	private static final String 				FOLDER_TEMP_PHRASEBOOKS = "/phrasebooks";
	private static final String 				FOLDER_TEMP_DICTS = "/dicts";
	private static final String 				FOLDER_TEMP_OCR = "/ocr";
	public static final String 					NAME_CONTENT_DATABASE = "promt.content.db";
	public static final String 					NAME_PREFERENCE = "PromtContent";
	public static final String 					ARCHIVE_EXT = ".zip";
	public static final long 					CONTENT_DOWNLOAD_TIMEOUT = 20000;		// milliseconds
	public static final String 					PREF_LAST_CHECK_UPDATE = "PREF_LAST_CHECK_UPDATE";
	public static final String 					PREF_LP_DESCR_VERSION = "PREF_LP_DESCR_VERSION";
	public static final String 					PREF_LOC_TOPICS_VERSION = "PREF_LOC_TOPICS_VERSION";
	public static final String 					PREF_DICTS_VERSION = "PREF_DICTS_VERSION";
	public static final String 					PREF_DICTS_ALLOWED_URL = "PREF_ALLOWED_DICTS_URL";
	public static final String 					PREF_DICTS_ALLOWED_VERSION = "PREF_ALLOWED_DICTS_VERSION";
	public static final String 					PREF_VERSION_CONTENT = "PREF_VERSION_CONTENT";
	public static final String 					PREF_LIST_INSTALLED_DICTS = "PREF_LIST_INSTALLED_DICTS";
	public static final boolean					AUDIO_PHRASEBOOK = true;					// phrasebooks with audio


	/**
	 * Builds the external files dir plus "/download" plus a subfolder. For example,
	 * ID_FOLDER_TEMP_DICTS (3) yields ".../download/dicts", while any id outside 1 to 4, such as
	 * -1 or 0, falls to the default and yields ".../download/temp".
	 */
	public static String getFolderDownload(Context context, final int id)
	{
		String add = "";
		switch (id)
		{
			case ID_FOLDER_TEMP_LANGPACK:
				add = FOLDER_TEMP_LANGPACK;
				break;
			case ID_FOLDER_TEMP_PHRASEBOOKS:
				add = FOLDER_TEMP_PHRASEBOOKS;
				break;
			case ID_FOLDER_TEMP_DICTS:
				add = FOLDER_TEMP_DICTS;
				break;
			case ID_FOLDER_TEMP_OCR:
				add = FOLDER_TEMP_OCR;
				break;
			default:
				add = "/temp";
				break;
		}

		return PMTUtils.getExternalFilesDir(context).concat(FOLDER_DOWNLOAD).concat(add);
	}

	/**
	 * Passes -1, which matches no ID_FOLDER_TEMP_* value, so the result is always the
	 * "/download/temp" folder.
	 */
	public static String getFolderTemp(Context context)
	{
		return getFolderDownload(context, -1);
	}
}

/*
 * Stores content metadata for phrasebooks, language packs and offline directions in three SQLite
 * tables, encrypting most text fields into BLOB columns with a shared Crypter and decrypting them
 * on read. The constructor opens the database once and keeps the handle in mDataBase, and every
 * read, write and erase method uses that handle. Each write method turns a plain holder object
 * into ContentValues and passes it to insert(), which runs the insert in its own transaction and
 * yields the new row id or -1. The read methods scan a whole table and rebuild holder objects. The
 * dictionary version and URL are kept apart from the database, in SharedPreferences.
 */
package com.talsafen.content.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsafen.promtservicelib.Crypter;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

// contains versions(numbers) of all systems content
class SQLiteHelper extends SQLiteOpenHelper
{
	private static final String LOG_TAG         = "com.talsafen.content.engine.SQLiteHelper";

	/**
	 * Set once in the constructor and cleared by close(); every read, write and erase method
	 * dereferences it directly, so the constructor must have opened the database before any of
	 * them is called.
	 */
	private SQLiteDatabase      mDataBase       = null;

	/**
	 * Static, so one Crypter is shared by every instance of this class; it is created by the first
	 * constructor that opens the database, and any instance's close() sets it back to null for all
	 * of them.
	 */
	private static Crypter      crypter         = null;
    
	private static final String PHRASEBOOK_TABLE  = "phrasebooks";
	private static final String LANG_PACK_TABLE   = "langpacks";
	private static final String OFFLINE_DIR_TABLE = "offlinedirs";

	/**
	 * The two halves of every CREATE statement: the table name goes between them, then the table's
	 * own columns. Each table gets an autoincrement _id, which is why eraseAllTables also resets
	 * sqlite_sequence.
	 */
	private static final String SQL_CREATE_TABLE1 = "CREATE TABLE IF NOT EXISTS ";
	private static final String SQL_CREATE_TABLE2 = " ( _id integer primary key autoincrement, ";
	private static final String SQL_DROP_TABLE    = "DROP TABLE IF EXISTS ";

	/**
	 * Returned by the write methods when building or inserting the row fails; it equals the -1
	 * that insertOrThrow never returns and insert() uses for failure.
	 */
	public static final int	    ERROR_INDEX       = -1;
	
	public static final String  COLUMN_STATE                      = "state";
	public static final String  COLUMN_VERSION                    = "version";
	public static final String  COLUMN_URL                        = "url";
	public static final String  COLUMN_DESCRIPTION                = "descr";
	public static final String  COLUMN_PRICE                      = "price";
	public static final String  COLUMN_SRC                        = "src";
	public static final String  COLUMN_TGT                        = "tgt";
	public static final String  COLUMN_SIZE 	                  = "size";
	public static final String  COLUMN_ZIP_SIZE 	              = "zip_size";
	
	public static final String  COLUMN_CODE                       = "code";
	public static final String  COLUMN_IS_CROSS                   = "is_cross";
	public static final String  COLUMN_PURCHASE_ID                = "purchase_id";
	public static final String  COLUMN_FLAG_IMG_URL               = "flag_img_url";
	public static final String  COLUMN_RESERVED                   = "reserved";
	
	public static final String  COLUMN_PB_STATE                   = "pb_state";
	public static final String  COLUMN_PB_NEW                     = "pb_new";
	public static final String  COLUMN_PB_SIZE                    = "pb_size";
	public static final String  COLUMN_PB_ZIP_SIZE                = "pb_zip_size";
	
	public static final String  COLUMN_ED_STATE                   = "ed_state";
	public static final String  COLUMN_ED_NEW                     = "ed_new";
	public static final String  COLUMN_ED_SIZE                    = "ed_size";
	public static final String  COLUMN_ED_ZIP_SIZE                = "ed_zip_size";
	
	public static final String  COLUMN_OCR1_STATE                 = "ocr1_state";
	public static final String  COLUMN_OCR1_NEW                   = "ocr1_new";
	public static final String  COLUMN_OCR1_SIZE                  = "ocr1_size";
	public static final String  COLUMN_OCR1_ZIP_SIZE              = "ocr1_zip_size";
	
	public static final String  COLUMN_OCR2_STATE                 = "ocr2_state";
	public static final String  COLUMN_OCR2_NEW                   = "ocr2_new";
	public static final String  COLUMN_OCR2_SIZE                  = "ocr2_size";
	public static final String  COLUMN_OCR2_ZIP_SIZE              = "ocr2_zip_size";
	
	public static final String  COLUMN_DIR_STATE                  = "dir_state";
	public static final String  COLUMN_DIR_CODE                   = "dir_code";
	
	public static final String  COLUMN_ID_LANG_PACK               = "id_lp";
	public static final String  COLUMN_ID_PHRASEBOOK              = "id_pb";
	public static final String  COLUMN_HAS_DICTIONARY             = "has_dict";
	public static final String  COLUMN_IS_INTERNAL                = "is_int";
	public static final String  COLUMN_TITLE                      = "title";


	/**
	 * Opens the database eagerly so the handle is ready for the read and write methods. If the
	 * writable open throws an SQLiteException, a read-only open is tried; if that also fails,
	 * mDataBase stays null and isOpen() reports false.
	 */
	public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		log("SQLiteHelper()");
		try
		{
			mDataBase = getWritableDatabase();
		} catch (SQLiteException e)
		{
			log("getWritableDatabase()", e);
			try
			{
				mDataBase = getReadableDatabase();
			} catch (Exception e1)
			{
				log("getReadableDatabase()", e1);
			}
		}
		// The Crypter is created only when a database handle is open, so a failed open leaves
		// crypter null and later writes fail inside their catch blocks.
		if(isOpen())
        {
            if(crypter == null)
            {
                crypter = new Crypter();
            }
        }
	}

	/**
	 * Called by SQLiteOpenHelper when the database file is new and from onUpgrade. All three
	 * statements use IF NOT EXISTS, and any failure is swallowed, so tables created before a
	 * failing statement stay in place.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		log("onCreate()");
		try
		{
			db.execSQL(sqlCreateTableLanguagePack());
			db.execSQL(sqlCreateTableOfflineDirection());
			db.execSQL(sqlCreateTablePhrasebook());
		}
		catch (Exception e)
		{
			log("onCreate()", e);
		}
	}

	/**
	 * Any version change drops all three tables and rebuilds them empty through onCreate, so every
	 * stored row is lost on upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		log("onUpgrade(" + oldVersion + " => " + newVersion + ")");
		db.execSQL(SQL_DROP_TABLE.concat(PHRASEBOOK_TABLE).concat(";"));
		db.execSQL(SQL_DROP_TABLE.concat(OFFLINE_DIR_TABLE).concat(";"));
		db.execSQL(SQL_DROP_TABLE.concat(LANG_PACK_TABLE).concat(";"));
		onCreate(db);
	}

	/**
	 * Closes the helper and then the cached handle, which may be a separate object from the one
	 * SQLiteOpenHelper tracks. Nulling mDataBase makes isOpen() false afterwards; nulling the
	 * static crypter affects every instance.
	 */
	@Override
	public synchronized void close()
	{
		super.close();
		log("close()");
		if(mDataBase != null)
		{
			if(mDataBase.isOpen())
			{
			    mDataBase.close();
			}
		}
		mDataBase = null;
		crypter = null;
	}

	/**
	 * Inserts one row inside its own transaction. insertOrThrow throws on a constraint or SQL
	 * error; that exception is caught, setTransactionSuccessful is skipped, endTransaction rolls
	 * back, and rowId stays -1. On success it returns the new _id.
	 */
	private long insert(String table, ContentValues values)
	{
		long rowId = -1;
		mDataBase.beginTransaction();
		try
		{
			rowId = mDataBase.insertOrThrow(table, null, values);
			mDataBase.setTransactionSuccessful();
		} catch (Exception e)
		{
			log("insert()", e);
		} finally
		{
			// endTransaction runs in finally so the transaction begun above is always closed, even
			// when the insert throws.
			mDataBase.endTransaction();
		}
		return rowId;
	}
	
	/**
	 * True only when the constructor obtained a handle and it has not been closed since.
	 */
	public boolean isOpen()
	{
		if(mDataBase != null)
		{
			return mDataBase.isOpen();
		}
		else
		{
			return false;
		}
	}

	/**
	 * A no-op, so every log call in the class, including the string building in the two-argument
	 * overload, has no visible effect.
	 */
	private static void log(String msg)
	{
	  // logging is disabled
	}

	private static void log(String msg, Exception ex)
	{
		if(ex != null)
		{
			log(msg + ": " + ex.toString());
		}
		else
		{
			log(msg + ": Exception = null");
		}
	}

	/**
	 * Plain holder for one phrasebook row, also reused for the dictionary version and URL kept in
	 * SharedPreferences. Text fields default to the four-character string "null", not to a null
	 * reference.
	 */
	public static class CVExtContentInfo // phrasebook & direct link to dict
	{
		int state      = 0; 
		String version = "null";
		String src     = "null";
		String tgt     = "null";
		String url     = "null";
		String reserved= "null";
	}

	/**
	 * Builds, for example, "CREATE TABLE IF NOT EXISTS phrasebooks ( _id integer primary key
	 * autoincrement, state INT, version BLOB, ... reserved TEXT);". The state is stored as a plain
	 * integer here, unlike the language pack table.
	 */
	private String sqlCreateTablePhrasebook()
	{
		log("sqlCreateTablePhrasebook()");
		StringBuffer sb = new StringBuffer(SQL_CREATE_TABLE1);
		sb.append(PHRASEBOOK_TABLE);
		sb.append(SQL_CREATE_TABLE2);

		sb.append(COLUMN_STATE          + " INT, ");
		sb.append(COLUMN_VERSION        + " BLOB, ");
		sb.append(COLUMN_SRC            + " BLOB, ");
		sb.append(COLUMN_TGT            + " BLOB, ");
		sb.append(COLUMN_URL            + " BLOB, ");
		sb.append(COLUMN_RESERVED       + " TEXT);"); 
		
		return sb.toString();
	}

	/**
	 * Encrypts version, src, tgt and url into BLOBs and stores state and reserved as given. Any
	 * exception, including a null crypter or a failed encryption, is caught and ERROR_INDEX is
	 * returned; otherwise the result is insert()'s row id, which is also -1 when the insert fails.
	 */
	public long writePhrasebookInfo(CVExtContentInfo cv)
	{
		long res = ERROR_INDEX;
		try
		{
			ContentValues cvs = new ContentValues();
			cvs.put(COLUMN_STATE    , cv.state);
			cvs.put(COLUMN_VERSION  , crypter.encrypt(cv.version));
			cvs.put(COLUMN_SRC      , crypter.encrypt(cv.src));
			cvs.put(COLUMN_TGT      , crypter.encrypt(cv.tgt));
			cvs.put(COLUMN_URL      , crypter.encrypt(cv.url));
			cvs.put(COLUMN_RESERVED , cv.reserved);

			res = insert(PHRASEBOOK_TABLE, cvs);
		}
		catch (Exception e)
		{
			log("writePhrasebookInfo()", e);
		}
		return res;
	}

	/**
	 * Reads every phrasebook row in table order and decrypts its four BLOB columns. Unlike the
	 * writers, decryption errors are not caught and reach the caller through the declared
	 * exceptions. A table with no rows gives null rather than an empty list.
	 */
	public List<CVExtContentInfo> readPhrasebookInfo() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{
		Cursor cursor = mDataBase.query(PHRASEBOOK_TABLE, null, null, null, null, null, null);
		try
		{
		if (cursor != null && cursor.getCount() > 0)
		{
			List<CVExtContentInfo> cvList = new ArrayList<CVExtContentInfo>();
			while (cursor.moveToNext())
			{
				CVExtContentInfo cv = new CVExtContentInfo();
				
				cv.state    = cursor.getInt( cursor.getColumnIndex(COLUMN_STATE) );
				cv.version  = crypter.decrypt( cursor.getBlob( cursor.getColumnIndex(COLUMN_VERSION) ) );
				cv.src      = crypter.decrypt( cursor.getBlob( cursor.getColumnIndex(COLUMN_SRC) ) );
				cv.tgt      = crypter.decrypt( cursor.getBlob( cursor.getColumnIndex(COLUMN_TGT) ) );
				cv.url      = crypter.decrypt( cursor.getBlob( cursor.getColumnIndex(COLUMN_URL) ) );
				cv.reserved = cursor.getString( cursor.getColumnIndex(COLUMN_RESERVED) );

				cvList.add(cv);
			}
			cursor.close();
			return cvList;
		}
		return null;
		}
		finally
		{
			// The finally block closes the cursor on every exit, including when a decrypt call
			// throws partway through the loop.
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Builds the language pack table. Its state column is a BLOB because writeLangPackInfo stores
	 * it encrypted together with the pack code; the per-component state and new columns are INT,
	 * and sizes are FLOAT.
	 */
	private String sqlCreateTableLanguagePack()
	{
		log("sqlCreateTableLanguagePack()");
		StringBuffer sb = new StringBuffer(SQL_CREATE_TABLE1);
		sb.append(LANG_PACK_TABLE);
		sb.append(SQL_CREATE_TABLE2);

		sb.append(COLUMN_STATE          + " BLOB, ");
		sb.append(COLUMN_CODE           + " BLOB, ");
		sb.append(COLUMN_IS_CROSS       + " INT, ");
		sb.append(COLUMN_PURCHASE_ID    + " BLOB, ");
		sb.append(COLUMN_DESCRIPTION    + " BLOB, ");
		sb.append(COLUMN_PRICE          + " BLOB, ");

		sb.append(COLUMN_PB_STATE       + " INT, ");
		sb.append(COLUMN_PB_SIZE        + " FLOAT, ");
		sb.append(COLUMN_PB_ZIP_SIZE    + " FLOAT, ");
		sb.append(COLUMN_PB_NEW         + " INT, ");

		sb.append(COLUMN_ED_STATE       + " INT, ");
		sb.append(COLUMN_ED_SIZE        + " FLOAT, ");
		sb.append(COLUMN_ED_ZIP_SIZE    + " FLOAT, ");
		sb.append(COLUMN_ED_NEW         + " INT, ");

		sb.append(COLUMN_OCR1_STATE     + " INT, ");
		sb.append(COLUMN_OCR1_SIZE      + " FLOAT, ");
		sb.append(COLUMN_OCR1_ZIP_SIZE  + " FLOAT, ");
		sb.append(COLUMN_OCR1_NEW       + " INT, ");

		sb.append(COLUMN_OCR2_STATE     + " INT, ");
		sb.append(COLUMN_OCR2_SIZE      + " FLOAT, ");
		sb.append(COLUMN_OCR2_ZIP_SIZE  + " FLOAT, ");
		sb.append(COLUMN_OCR2_NEW       + " INT, ");

		sb.append(COLUMN_DIR_STATE      + " INT, ");
		
		sb.append(COLUMN_FLAG_IMG_URL   + " BLOB, ");
		sb.append(COLUMN_RESERVED       + " TEXT);");

		return sb.toString();
	}
	
	/**
	 * Holder for one language pack row. Its pb, ed, ocr1 and ocr2 groups each pair a state, an
	 * unpacked and a zipped size, and a new flag. Its state field is a string because it is
	 * concatenated with code before encryption.
	 */
	public static class CVLangPackInfo
	{
		String  state         = "0";
		String  purchase_id   = "null";
		String  code          = "null";
		boolean is_cross      = false;
		String  descr         = "null";
		String  price         = "null";
		
		int     pb_state      = 0;
		float   pb_size       = 0;
		float   pb_zip_size   = 0;
		boolean pb_new        = false;
		
		int     ed_state      = 0;
		float   ed_size       = 0;
		float   ed_zip_size   = 0;
		boolean ed_new        = false;
		
		int     ocr1_state    = 0;
		float   ocr1_size     = 0;
		float   ocr1_zip_size = 0;
		boolean ocr1_new      = false;
		
		int     ocr2_state    = 0;
		float   ocr2_size     = 0;
		float   ocr2_zip_size = 0;
		boolean ocr2_new      = false;
		
		int     dir_state     = 0;
		float   dir_size      = 0;
		float   dir_zip_size  = 0;
		boolean dir_new       = false;
		
		String  flag_img_url  = "null";
		String  reserved      = "null";
	}

	/**
	 * Maps a CVLangPackInfo onto the language pack columns, encrypting the text fields and storing
	 * booleans as 1 or 0. Failures are caught and turned into ERROR_INDEX, as in the other
	 * writers.
	 */
	public long writeLangPackInfo(CVLangPackInfo cv)
	{
		log("writeLangPackInfo()");
		long res = ERROR_INDEX;
		try
		{
			ContentValues cvs = new ContentValues();
			// The state column holds code and state joined before encryption: code "en" with state
			// "0" is encrypted as "en0". A null code throws here, so the whole write returns
			// ERROR_INDEX.
			cvs.put(COLUMN_STATE , crypter.encrypt(cv.code.concat(cv.state)));
			
			cvs.put(COLUMN_CODE       , crypter.encrypt(cv.code));
			cvs.put(COLUMN_IS_CROSS   , (cv.is_cross ? 1 : 0));
			cvs.put(COLUMN_PURCHASE_ID, crypter.encrypt(cv.purchase_id));
			// A null description is replaced with the empty string before encryption; the other
			// encrypted fields get no such substitution.
			cvs.put(COLUMN_DESCRIPTION, crypter.encrypt(cv.descr == null ? "" : cv.descr));
			cvs.put(COLUMN_PRICE      , crypter.encrypt(cv.price));
			
			cvs.put(COLUMN_PB_STATE   , cv.pb_state);
			cvs.put(COLUMN_PB_SIZE    , cv.pb_size);
			cvs.put(COLUMN_PB_ZIP_SIZE, cv.pb_zip_size);
			// Booleans become 1 or 0 here, and readLangPackInfo treats exactly 1 as true.
			cvs.put(COLUMN_PB_NEW     , (cv.pb_new ? 1 : 0));
	
			cvs.put(COLUMN_ED_STATE   , cv.ed_state);
			cvs.put(COLUMN_ED_SIZE    , cv.ed_size);
			cvs.put(COLUMN_ED_ZIP_SIZE, cv.ed_zip_size);
			cvs.put(COLUMN_ED_NEW     , (cv.ed_new ? 1 : 0));
	
			cvs.put(COLUMN_OCR1_STATE   , cv.ocr1_state);
			cvs.put(COLUMN_OCR1_SIZE    , cv.ocr1_size);
			cvs.put(COLUMN_OCR1_ZIP_SIZE, cv.ocr1_zip_size);
			cvs.put(COLUMN_OCR1_NEW     , (cv.ocr1_new ? 1 : 0));
	
			cvs.put(COLUMN_OCR2_STATE   , cv.ocr2_state);
			cvs.put(COLUMN_OCR2_SIZE    , cv.ocr2_size);
			cvs.put(COLUMN_OCR2_ZIP_SIZE, cv.ocr2_zip_size);
			cvs.put(COLUMN_OCR2_NEW     , (cv.ocr2_new ? 1 : 0));
	
			cvs.put(COLUMN_DIR_STATE , cv.dir_state);
		
			cvs.put(COLUMN_FLAG_IMG_URL, crypter.encrypt(cv.flag_img_url));
			cvs.put(COLUMN_RESERVED , cv.reserved);
	
			res = insert(LANG_PACK_TABLE, cvs);
		}
		catch (Exception e)
		{
			log("writeLangPackInfo()", e);
		}
		return res;
	}

	/**
	 * Rebuilds CVLangPackInfo objects from every row. Encrypted columns go through
	 * crypter.decrypt, and INT flags become true only when the stored value is 1.
	 */
	public List<CVLangPackInfo> readLangPackInfo() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{
		log("readLangPackInfo()");
		Cursor cursor = mDataBase.query(LANG_PACK_TABLE, null, null, null, null, null, null);
		// An empty table gives null. The cursor is closed on every path before returning.
		try
		{
		if (cursor != null && cursor.getCount() > 0)
		{
			List<CVLangPackInfo> cvList = new ArrayList<CVLangPackInfo>();
			while (cursor.moveToNext())
			{
				CVLangPackInfo cv = new CVLangPackInfo();
	
				// The code column is decrypted before the combined state column, and a decryption
				// failure in either one ends the whole read with an exception.
				cv.code         = crypter.decrypt(cursor.getBlob( cursor.getColumnIndex(COLUMN_CODE) ));
				crypter.decrypt(cursor.getBlob( cursor.getColumnIndex(COLUMN_STATE) ));
				cv.is_cross     = (cursor.getInt( cursor.getColumnIndex(COLUMN_IS_CROSS)) == 1);
				cv.purchase_id  = crypter.decrypt(cursor.getBlob( cursor.getColumnIndex(COLUMN_PURCHASE_ID) ));
				cv.descr        = crypter.decrypt(cursor.getBlob( cursor.getColumnIndex(COLUMN_DESCRIPTION) ));
				cv.price        = crypter.decrypt(cursor.getBlob( cursor.getColumnIndex(COLUMN_PRICE) ));
	
				cv.pb_state     = cursor.getInt( cursor.getColumnIndex(COLUMN_PB_STATE) );
				cv.pb_size      = cursor.getFloat( cursor.getColumnIndex(COLUMN_PB_SIZE) );
				cv.pb_zip_size  = cursor.getFloat( cursor.getColumnIndex(COLUMN_PB_ZIP_SIZE) );
				cv.pb_new       = (cursor.getInt( cursor.getColumnIndex(COLUMN_PB_NEW) ) == 1);
	
				cv.ed_state     = cursor.getInt( cursor.getColumnIndex(COLUMN_ED_STATE) );
				cv.ed_size      = cursor.getFloat( cursor.getColumnIndex(COLUMN_ED_SIZE) );
				cv.ed_zip_size  = cursor.getFloat( cursor.getColumnIndex(COLUMN_ED_ZIP_SIZE) );
				cv.ed_new       = (cursor.getInt( cursor.getColumnIndex(COLUMN_ED_NEW) ) == 1);
	
				cv.ocr1_state   = cursor.getInt( cursor.getColumnIndex(COLUMN_OCR1_STATE) );
				cv.ocr1_size    = cursor.getFloat( cursor.getColumnIndex(COLUMN_OCR1_SIZE) );
				cv.ocr1_zip_size= cursor.getFloat( cursor.getColumnIndex(COLUMN_OCR1_ZIP_SIZE) );
				cv.ocr1_new     = (cursor.getInt( cursor.getColumnIndex(COLUMN_OCR1_NEW) ) == 1);
	
				cv.ocr2_state   = cursor.getInt( cursor.getColumnIndex(COLUMN_OCR2_STATE) );
				cv.ocr2_size    = cursor.getFloat( cursor.getColumnIndex(COLUMN_OCR2_SIZE) );
				cv.ocr2_zip_size= cursor.getFloat( cursor.getColumnIndex(COLUMN_OCR2_ZIP_SIZE) );
				cv.ocr2_new     = (cursor.getInt( cursor.getColumnIndex(COLUMN_OCR2_NEW) ) == 1);
	
				cv.dir_state   = cursor.getInt( cursor.getColumnIndex(COLUMN_DIR_STATE) );
				
				cv.flag_img_url = crypter.decrypt(cursor.getBlob(cursor.getColumnIndex(COLUMN_FLAG_IMG_URL)));     
				cv.reserved    = cursor.getString( cursor.getColumnIndex(COLUMN_RESERVED) );
	
				cvList.add(cv);
			}
			cursor.close();
			return cvList;
		}
		return null;
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Builds the offline direction table. id_lp and id_pb are integer columns for row ids from the
	 * other two tables, and zip_size uses the LONG type name to match the long field in
	 * CVOfflineDirInfo.
	 */
	private String sqlCreateTableOfflineDirection()
	{
		log("sqlCreateTableOfflineDirection()");
		StringBuffer sb = new StringBuffer(SQL_CREATE_TABLE1);
		sb.append(OFFLINE_DIR_TABLE);
		sb.append(SQL_CREATE_TABLE2);

		sb.append(COLUMN_VERSION      + " BLOB, ");
		sb.append(COLUMN_DIR_CODE     + " BLOB, ");
		sb.append(COLUMN_SRC          + " BLOB, ");
		sb.append(COLUMN_TGT          + " BLOB, ");
		sb.append(COLUMN_URL          + " BLOB, ");
		sb.append(COLUMN_SIZE         + " FLOAT, ");
		sb.append(COLUMN_ZIP_SIZE     + " LONG, ");

		sb.append(COLUMN_ID_LANG_PACK + " INT, ");
		sb.append(COLUMN_ID_PHRASEBOOK+ " INT, ");
		sb.append(COLUMN_HAS_DICTIONARY+ " INT, ");
		sb.append(COLUMN_IS_INTERNAL  + " INT, ");
		sb.append(COLUMN_RESERVED     + " TEXT);");
		
		return sb.toString();
	}
	
	/**
	 * Holder for one offline direction row; lp_id and pb_id are stored in the id_lp and id_pb
	 * columns, and the two booleans are stored as 1 or 0.
	 */
	public static class CVOfflineDirInfo
	{
		String  version       = "null";
		String  code          = "null";
		String  src           = "null";
		String  tgt           = "null";
		String  url           = "null";
		float   size          = 0;
		long    zip_size      = 0;
		
		long    lp_id         = 0;
		long    pb_id         = 0;
		boolean has_dict      = false;
		boolean is_int        = false;
		String  reserved      = "null";
	}
	
	/**
	 * Encrypts the text fields, stores sizes, ids and flags as numbers, and inserts the row. The
	 * direction code falls back to src joined with tgt when no code is set.
	 */
	public long writeOfflineDirInfo(CVOfflineDirInfo cv)
	{
		long res = ERROR_INDEX;
		try
		{
			ContentValues cvs = new ContentValues();
			cvs.put(COLUMN_VERSION  , crypter.encrypt( cv.version ));
			if(cv.code != null)
			{
				cvs.put(COLUMN_DIR_CODE, crypter.encrypt( cv.code ));
			}
			else
			{
				// With code null, src "en" and tgt "ru" store the encrypted code "enru". A null
				// src or tgt is turned into the text "null" by string concatenation here.
				cvs.put(COLUMN_DIR_CODE, crypter.encrypt( cv.src+cv.tgt ));
			}
			cvs.put(COLUMN_SRC      , crypter.encrypt( cv.src ));
			cvs.put(COLUMN_TGT      , crypter.encrypt( cv.tgt ));
			cvs.put(COLUMN_URL      , crypter.encrypt( cv.url ));
			cvs.put(COLUMN_SIZE     , cv.size);
			cvs.put(COLUMN_ZIP_SIZE , cv.zip_size);

			cvs.put(COLUMN_ID_LANG_PACK , cv.lp_id);
			cvs.put(COLUMN_ID_PHRASEBOOK, cv.pb_id);
			cvs.put(COLUMN_HAS_DICTIONARY,(cv.has_dict ? 1 : 0));
			cvs.put(COLUMN_IS_INTERNAL , (cv.is_int?1:0));
			cvs.put(COLUMN_RESERVED, cv.reserved);

			res = insert(OFFLINE_DIR_TABLE, cvs);
		}
		catch (Exception e)
		{
			log("writeOfflineDirInfo()", e);
		}
		return res;
	}
	
	/**
	 * Reads every offline direction row and decrypts its five BLOB columns. The stored code comes
	 * back as written, including one that writeOfflineDirInfo built from src and tgt.
	 */
	public List<CVOfflineDirInfo> readOfflineDirInfo() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{
		Cursor cursor = mDataBase.query(OFFLINE_DIR_TABLE, null, null, null, null, null, null);
		try
		{
		if (cursor != null && cursor.getCount() > 0)
		{
			List<CVOfflineDirInfo> cvList = new ArrayList<CVOfflineDirInfo>();
			while (cursor.moveToNext())
			{
				CVOfflineDirInfo cv = new CVOfflineDirInfo();

				cv.version = crypter.decrypt(cursor.getBlob( cursor.getColumnIndex(COLUMN_VERSION) ));
				cv.code    = crypter.decrypt(cursor.getBlob( cursor.getColumnIndex(COLUMN_DIR_CODE) ));
				cv.src     = crypter.decrypt(cursor.getBlob( cursor.getColumnIndex(COLUMN_SRC) ));
				cv.tgt     = crypter.decrypt(cursor.getBlob( cursor.getColumnIndex(COLUMN_TGT) ));
				cv.url     = crypter.decrypt(cursor.getBlob( cursor.getColumnIndex(COLUMN_URL) ));
				cv.size    = cursor.getFloat( cursor.getColumnIndex(COLUMN_SIZE) );
				// zip_size is read back with getLong to match the long it was written from, while
				// size uses getFloat.
				cv.zip_size= cursor.getLong( cursor.getColumnIndex(COLUMN_ZIP_SIZE) );

				cv.lp_id   = cursor.getLong( cursor.getColumnIndex(COLUMN_ID_LANG_PACK) );
				cv.pb_id   = cursor.getLong( cursor.getColumnIndex(COLUMN_ID_PHRASEBOOK) );
				cv.has_dict= (cursor.getInt( cursor.getColumnIndex(COLUMN_HAS_DICTIONARY) ) == 1);
				cv.is_int  = (cursor.getInt( cursor.getColumnIndex(COLUMN_IS_INTERNAL) ) == 1);
				cv.reserved= cursor.getString( cursor.getColumnIndex(COLUMN_RESERVED) );

				cvList.add(cv);
			}
			cursor.close();
			return cvList;
		}
		return null;
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Saves only version and url, unencrypted, under the PromtContent preferences file using mode
	 * 0. commit() writes synchronously; true is returned once it has been called without throwing.
	 */
	public boolean writeDictionaryInfo(Context appContext, CVExtContentInfo cv)
	{
		log("writeDictionaryInfo("+cv.version+", "+cv.url+")");
		boolean res = false;
		try
		{
			SharedPreferences sharePref = appContext.getSharedPreferences("PromtContent", 0);
			sharePref.edit().putString("PREF_ALLOWED_DICTS_VERSION", cv.version).putString("PREF_ALLOWED_DICTS_URL", cv.url).commit();
			res = true;
		} catch (Exception e)
		{
			log("writeDictionaryInfo()", e);
		}
		return res;
	}

	/**
	 * Static, so it needs no open database. It reads the two values saved by writeDictionaryInfo;
	 * the other fields keep their defaults.
	 */
	public static CVExtContentInfo readDictionaryInfo(Context appContext)
	{
		log("readDictionaryInfo()");
		CVExtContentInfo res = new CVExtContentInfo();
		SharedPreferences sharePref = appContext.getSharedPreferences("PromtContent", 0);
		res.version = sharePref.getString("PREF_ALLOWED_DICTS_VERSION", null);
		res.url     = sharePref.getString("PREF_ALLOWED_DICTS_URL", null);
		// Both keys must be present: if either value was never written, the whole result is null
		// rather than a half-filled object.
		if(res.version == null || res.url == null)
		{
			res = null;
		}
		else
		{
			log("readDictionaryInfo(): "+res.version+", "+res.url);
		}
		return res;
	}

	/**
	 * Empties all three tables but keeps their structure. It does nothing when the handle is
	 * closed, and it swallows errors, so a failure partway can leave some tables cleared and
	 * others not.
	 */
	public void eraseAllTables()
	{
		try
		{
			if(mDataBase.isOpen())
			{
				// A where clause of "1" matches every row, so delete removes all rows and returns
				// how many it removed.
				mDataBase.delete(PHRASEBOOK_TABLE, "1", null);
				// Removing the table's sqlite_sequence entry resets its AUTOINCREMENT counter, so
				// the next row inserted after the erase gets _id 1 again instead of continuing
				// from the old highest id.
				mDataBase.execSQL("DELETE FROM sqlite_sequence WHERE name='"+PHRASEBOOK_TABLE+"';");
				mDataBase.delete(LANG_PACK_TABLE, "1", null);
				mDataBase.execSQL("DELETE FROM sqlite_sequence WHERE name='"+LANG_PACK_TABLE+"';");
				mDataBase.delete(OFFLINE_DIR_TABLE, "1", null);
				mDataBase.execSQL("DELETE FROM sqlite_sequence WHERE name='"+OFFLINE_DIR_TABLE+"';");
			}
		} catch (Exception e)
		{
			log("EraseAllTables()", e);
		}
	}
}

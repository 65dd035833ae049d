/*
 * Reads a bundled phrasebook SQLite database for one language pair. The file name comes from the
 * pair, so RU_EN gives phrasebook_ru_en.db, and DataLocationManager picks its location through a
 * wrapping context. The constructor opens the database once, and every method reads the shared
 * database field until close() is called. findItems does substring matching on text and keywords,
 * then per-word keyword matching. findPhrase does a keyword lookup for single words, then an exact
 * normalized-text match, then removes duplicates. Section id 0 is a cached, in-memory root.
 */
package com.talsafen.promtservicelib;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class PhraseBook {
	/**
	 * onCreate and onUpgrade are empty, so the helper never creates or alters tables; the file
	 * must already contain the schema.
	 */
	final static public int DB_VERSION = 4;
	private Lang lang;
	final static public String DB_PREFIX = "phrasebook";
	private PhraseBookSection rootFBSection;
	
	class DBHelper extends SQLiteOpenHelper{
		DatabaseContext mContext;
			
		public DBHelper(Context context) {
			// The constructor assigns this.lang before creating DBHelper, because the file name is
			// built from it during this super call. Lowercasing turns RU/EN into
			// "phrasebook_ru_en.db".
			super(new DatabaseContext(context),
					String.format("%s_%s_%s.db", DB_PREFIX, lang.getSource(), lang.getTarget()).toLowerCase(),
					null, DB_VERSION);
			this.mContext = new DatabaseContext(context);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
						
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	};
	 
	protected SQLiteDatabase database;

	class DatabaseContext extends ContextWrapper {
		private static final String DEBUG_CONTEXT = "DatabaseContext";

		public DatabaseContext(Context context) {
			super(context);
		}

		@Override
		public File getDatabasePath(String name) {
			// Every database path request goes through DataLocationManager instead of the app's
			// default databases directory.
			return DataLocationManager.getDatabasePath(this, name);
		}
	    
		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
				DatabaseErrorHandler errorHandler) {
			// Both overloads ignore mode, factory and error handler, and open or create the file
			// at the path from getDatabasePath with default settings.
			SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);

			// The path is logged only when WARN logging is enabled for this tag.
			if (Log.isLoggable(DEBUG_CONTEXT, Log.WARN)) {
				Log.w(DEBUG_CONTEXT, "openOrCreateDatabase(" + name + ",,) = " + result.getPath());
			}

			return result;
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
			SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);

			if (Log.isLoggable(DEBUG_CONTEXT, Log.WARN)) {
				Log.w(DEBUG_CONTEXT, "openOrCreateDatabase(" + name + ",,) = " + result.getPath());
			}

			return result;
		}
	}

	protected SQLiteDatabase getDataBase() {
		return database;
	}
	
	/**
	 * Каждый тип перевода (RU-EN, EN-RU, EN-DE, DE-EN и т.д.) использует
	 * оригинальное название соответствующей ему базы данных.
	 */
	static public enum Lang{
		RU_EN("RU", "EN"),
		EN_RU("EN", "RU"),
		RU_DE("RU", "DE"),
		DE_RU("DE", "RU"),
		RU_FR("RU", "FR"),
		FR_RU("FR", "RU"),
		RU_IT("RU", "IT"),
		IT_RU("IT", "RU"),
		RU_ES("RU", "ES"),
		ES_RU("ES", "RU"),
		RU_PT("RU", "PT"),
		PT_RU("PT", "RU"),
		
		EN_DE("EN", "DE"),
		DE_EN("DE", "EN"),
		EN_FR("EN", "FR"),
		FR_EN("FR", "EN"),
		EN_IT("EN", "IT"),
		IT_EN("IT", "EN"),
		EN_ES("EN", "ES"),
		ES_EN("ES", "EN"),
		EN_PT("EN", "PT"),
		PT_EN("PT", "EN"),
		
		DE_FR("DE", "FR"),
		FR_DE("FR", "DE"),
		DE_IT("DE", "IT"),
		IT_DE("IT", "DE"),
		DE_ES("DE", "ES"),
		ES_DE("ES", "DE"),
		DE_PT("DE", "PT"),
		PT_DE("PT", "DE"),
		
		FR_IT("FR", "IT"),
		IT_FR("IT", "FR"),
		FR_ES("FR", "ES"),
		ES_FR("ES", "FR"),
		FR_PT("FR", "PT"),
		PT_FR("PT", "FR"),
		
		IT_ES("IT", "ES"),
		ES_IT("ES", "IT"),
		IT_PT("IT", "PT"),
		PT_IT("PT", "IT"),
		
		ES_PT("ES", "PT"),
		PT_ES("PT", "ES"),
		
		FI_RU("FI", "RU"),
		RU_FI("RU", "FI"),
		
		AR_RU("AR", "RU"),
		RU_AR("RU", "AR"),
		AR_EN("AR", "EN"),
		EN_AR("EN", "AR"),
        RU_ZH("RU", "ZH"),
		ZH_RU("ZH", "RU"),
		;
		private String _source;
		private String _target;
		
		Lang(String source, String target) {
			_source = source;
			_target = target;
		}
		
		public static Lang parseLang(String source, String target) {
			
			// Matching is case-insensitive, and "zh-cn" on either side becomes "zh". For example,
			// ("ru", "zh-CN") gives RU_ZH. A pair not listed, such as FI-EN, gives null, and a
			// null argument throws.
			if (source.equalsIgnoreCase("zh-cn")) {
				source = "zh";
			}
			if (target.equalsIgnoreCase("zh-cn")) {
				target = "zh";
			}
			
			for (Lang lang: Lang.values()) {
				if (source.equalsIgnoreCase(lang._source) && target.equalsIgnoreCase(lang._target)) {
					return lang;
				}
			}
			
			return null;
		}
		
		public String getSource() {
			return _source;
		}
		
		public String getTarget() {
			return _target;
		}
		
		public String toString() {
			return String.format("%s-%s", _source, _target);
		}
	};
	
	public PhraseBook(Context context, Lang lang){
		this.lang = lang;
		DBHelper dbHelper = new DBHelper(context);
		 
		try{
			// A writable open is tried first, then a read-only one. If both throw, database stays
			// null; close() checks for that.
			database = dbHelper.getWritableDatabase();
		}catch(Exception e){
			e.printStackTrace();
			try{
				//возможно читать из бд разрешено, но открыть в режиме записи нет
				database = dbHelper.getReadableDatabase();
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}
	}
	
	// -----------------------------------------------------
		// 
		// PRIVATE
		//
		// -----------------------------------------------------
	 private String MakePattern(String subStr){
	        // Wraps the text for a LIKE search, for example "hello" becomes "%hello%"; any % or _
	        // in the input also act as wildcards.
	        return "%" + subStr + "%";
	 }
	 
	 // Заменить повторяющиеся пробелы на один
	 // Удалить все знаки пунктуации
	private String Normalize(String str){
		// Splits on runs of space, comma, period, ?, !, colon and the Arabic question mark, comma
		// and semicolon, then joins with single spaces and lowercases. For example, "Hello,
		// world!" becomes "hello world". A leading delimiter yields an empty first part, which
		// adds no space.
		String[] buffer = str.split("[ ,\\.\\?!:؟،؛]+");
		String result = new String();
		for(String part : buffer){
			if(result.length() > 0){
				result += " ";
			}
			result += part;	
		}
		result = result.toLowerCase();
		
		return result;
	}
	
	private ArrayList<PhraseBookItem> ParseQueryResult(Cursor dbCursor){
		ArrayList<PhraseBookItem> result = new ArrayList<PhraseBookItem>();
		
		// Columns are read by position: id, source text, source transcription, target text, target
		// transcription. The cursor is closed here, so callers must pass a fresh cursor.
		dbCursor.moveToFirst();
		while(dbCursor.isAfterLast() == false){
            result.add(new PhraseBookItem(dbCursor.getInt(0),	//id
								dbCursor.getString(1),			//source text
								dbCursor.getString(2),			//source transcription
								dbCursor.getString(3),			//target text
								dbCursor.getString(4),			//target transcription
								lang));
			dbCursor.moveToNext();
			// The check runs after each add, so at most 20 items are returned; any remaining rows
			// are ignored.
			if(result.size() == 20){
				//Не больше 20 пар
				break;
			}
		}
		dbCursor.close();
		return result;
	}
	//контейнер с полученными предложениями
	private ArrayList<PhraseBookItem> SelectFullMatch(String subStr){
		try{
			// A UNION of substring matches on the lowercase text columns and on keywords. The sort
			// column is selected as column 6 so that ORDER BY 6 can order the combined result, and
			// UNION drops identical rows. Any exception yields an empty list.
			return ParseQueryResult(
					database.rawQuery("SELECT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR, sort FROM PHRASE WHERE RU_lowercase like ? OR EN_lowercase like ? " +
						  			  "UNION " +
						  			  "SELECT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR, sort FROM PHRASE, KEYWORD_OF_PHRASE " +
						  			  "WHERE keyword like ? AND _id = phrase_id ORDER BY 6;",
						  			  new String[]{MakePattern(subStr), MakePattern(subStr), MakePattern(subStr)}));
		}catch (Exception e) {}
		return new ArrayList<PhraseBookItem>();
		
	}
	
	private ArrayList<PhraseBookItem> SelectPartialMatch(String subStr){
		// Each space-separated word becomes its own LIKE argument, joined with OR. For example,
		// "good morning" gives "(keyword like ? OR keyword like ? )" with "%good%" and
		// "%morning%". This method has no try block, so query errors propagate.
		String[] mas = subStr.split(" +");
		
		String subStrlatusStr = new String();

		for(int i=0; i<mas.length; i++){
			mas[i] = MakePattern(mas[i]);
			
			if(i > 0){
				subStrlatusStr += "OR ";
			}
			subStrlatusStr += "keyword like ? ";
		}
		subStrlatusStr = "(" + subStrlatusStr + ")";
		return ParseQueryResult(
				database.rawQuery("SELECT DISTINCT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR FROM PHRASE, KEYWORD_OF_PHRASE " +
								  "WHERE " + subStrlatusStr + 
								  "AND _id = phrase_id ORDER BY sort;",
								  mas));
	}
	
	private ArrayList<PhraseBookItem> _findPhrase(String str){
		//Одно слово сначала ищем среди ключевых слов
		if(PMTUtils.isWord(str)){
			ArrayList<PhraseBookItem> result = findKeyWord(str);
			if(result != null && result.size() > 0){
				return result;
			}
		}
		
		// The normalized text is compared for equality against the lowercase columns; input made
		// only of punctuation normalizes to empty and returns an empty list.
		str = Normalize(str);
		if(str.length() == 0)
			return new ArrayList<PhraseBookItem>();

		return ParseQueryResult(
				database.rawQuery("SELECT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR FROM PHRASE " +
								  "WHERE RU_lowercase = ? OR EN_lowercase = ? ORDER BY sort;",
								  new String[]{str, str}));
	}
			
	// -----------------------------------------------------
	// 
	// PUBLIC
	//
	// -----------------------------------------------------
	
	/**
	 * Close dataBase
	 */
	public void close() { 
		if (database != null && database.isOpen()) {
			database.close();
		}
	}
	
	/**
	 * Select 100% matching & partial matching
	 */
	public ArrayList<PhraseBookItem> findItems(String str) {
		ArrayList<PhraseBookItem> result = new ArrayList<PhraseBookItem>();

		// Only lowercasing and trimming happen here, not Normalize, so punctuation stays inside
		// the LIKE pattern.
		str = str.toLowerCase();
		str = str.trim(); // Убрать лишние пробелы
		
		if (str.length() == 0) {
			return result;
		}
				
		result = SelectFullMatch(str);
		//если не нашлось в SelectFullMatch(str)
		if (result.size() == 0) {
			result = SelectPartialMatch(str);
		}

		return result;
	}
	/**
	 * Select by KeyWord
	 * (таблица KEYWORD_OF_PHRASE)
	 */
	public ArrayList<PhraseBookItem> findKeyWord(String keyWord) {
		
		keyWord = Normalize(keyWord);
		if(keyWord.length() == 0)
			return new ArrayList<PhraseBookItem>();
		
		return ParseQueryResult(
				database.rawQuery("SELECT DISTINCT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR FROM PHRASE, KEYWORD_OF_PHRASE " +
								  "WHERE keyword = ? AND _id = phrase_id ORDER BY sort;",
								  new String[]{keyWord}));
	}
	/**
	 * Select by str (analog of Translate)
	 * абсолютно такой же что и _find.. только с избавлением от дублей
	 */
	public ArrayList<PhraseBookItem> findPhrase(String str) {		
		ArrayList<PhraseBookItem> result = _findPhrase(str);
		if(result.size() <= 1)
			return result;
		
		HashSet<String> testSet = new HashSet<String>();
		
		// The key is phrase plus translation concatenated, and the first occurrence is kept. After
		// a removal, i-- re-checks the element that moved into slot i; for keys [a, b, a, a] this
		// leaves [a, b].
		for(int i=0; i<result.size(); i++){
			if(testSet.contains(result.get(i).getPhrase() + result.get(i).getTranslation())){
				result.remove(i);
				i--;
			}else{
				testSet.add(result.get(i).getPhrase() + result.get(i).getTranslation());
			}
		}
		
		return result;
		
	}
	
	/**
	 * Select PhraseBookItem
	 */
	public PhraseBookItem getItem(int id){
		try{
			// Returns null when no row has this id or when the query throws.
			Cursor cursor = database.rawQuery("SELECT _id, RU, transcript_RU_LAT, EN, transcript_EN_CYR from PHRASE where _id = ?;", new String[]{String.valueOf(id)});
			
			cursor.moveToFirst();
			PhraseBookItem result = null;
			if(cursor.isAfterLast() == false)
				result = new PhraseBookItem(cursor.getInt(0),
									  	cursor.getString(1),
									  	cursor.getString(2),
									  	cursor.getString(3),
									  	cursor.getString(4),
									  	lang);
			cursor.close();
			
			return result;
		} catch (Exception e) {}
		
		return null;
	}
	/**
	 * Return language
	 */
	public Lang getLang() {
		return lang;
	}
	
	public PhraseBookSection getPhraseBookItemSection(int id_phraseBookItem) {
		// When a phrase belongs to several sections, only the first row returned is used. A -1
		// result means no section and leads to null.
		Cursor cursor = database.rawQuery("SELECT section_id from SECTION_OF_PHRASE where phrase_id=?;",
				new String[]{String.valueOf(id_phraseBookItem)});

		cursor.moveToFirst();
		int id_section = -1;
		
		if(cursor.isAfterLast() == false){
			id_section = cursor.getInt(0);
		}
		
		cursor.close();
		
		if (-1 != id_section) {
			return getSection(id_section);
		}

		return null;
	}
	
	/**
	 * Return rootSection
	 */
	public PhraseBookSection getRootSection() {
		// Built once and cached. getSection(0) also returns it through this method.
		if(rootFBSection == null){
			// создаётся один раз
			rootFBSection = new PhraseBookSection(null, 0, "корень", "корень", "root", "root", this, lang, null);
		}
		return rootFBSection;
	}
	
	/**
	 * Return PhraseBooksection
	 * по idSection
	 */
	public PhraseBookSection getSection(int idSection) {
		// Id 0 is never queried from the table; it always maps to the cached root.
		if(idSection == 0){
			//Корневой раздел
			return getRootSection();
		}
		
		//В этой таблице лежат данные обо всех темах
		Cursor cursor = database.rawQuery("SELECT _id, parent_id, section_name_RU, section_description_RU, section_name_EN, section_description_EN from SECTION where _id=?;",
				new String[]{String.valueOf(idSection)});

		cursor.moveToFirst();
		PhraseBookSection res = null;

		if(cursor.isAfterLast() == false){
			// parent_id is passed before the section's own id, matching the root's (null, 0, ...)
			// call. The method returns null when no row has idSection.
			res = new PhraseBookSection(cursor.getInt(1),	//parent_id
										cursor.getInt(0),	//section_id
										cursor.getString(2),//section_name_RU
										cursor.getString(3),//section_description_RU
										cursor.getString(4),//section_name_EN
										cursor.getString(5),//section_description_EN
										this,
										lang,null);
		}
		
		cursor.close();
		return res;
	}
}

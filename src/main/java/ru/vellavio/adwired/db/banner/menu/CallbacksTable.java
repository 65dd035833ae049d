/*
 * Stores callback entries for banner menus in a table keyed by the pair of id and callback_email,
 * with the element's name kept in the button column. insert binds id, content and name to the
 * three-placeholder statement from queryInsert. select reads content and name back into a new
 * CallbackElement for a given id. Both operations log the element and send any exception to AWLog
 * instead of throwing, so callers see a failure only as a missing row or a null result.
 */
package ru.vellavio.adwired.db.banner.menu;

import android.database.Cursor;

import ru.vellavio.adwired.db.AbstractSQLTable;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.menu.CallbackElement;
import ru.vellavio.adwired.utilites.AWLog;

public class CallbacksTable extends AbstractSQLTable {

	private static final String TABLE_CALLBACKS = "CALLBACKS ";
	private static final String CALLBACK = "callback_email";
	
	
	public CallbacksTable(AdDatabaseHelper dbHelper) {
		super(dbHelper, TABLE_CALLBACKS);
	}

	@Override
	protected String fieldsQueryCreate() {
		String _query = appendComma("id TEXT");
		_query += appendComma(CALLBACK + " TEXT");
		_query += appendComma("button TEXT");
		// The key is composite, so one id can hold several callbacks as long as their
		// callback_email values differ.
		String primaryKey = appendComma("id") + CALLBACK;
		_query += " PRIMARY KEY" + wrapByBrackets(primaryKey);		
		return _query;
	}
	
	public void insert(String id, CallbackElement callback) {
		final String query =queryInsert(id, callback);
		try {
			// The argument order must match the column list id, callback_email, button. If
			// queryInsert failed and returned null, this call throws and the catch logs it.
			getDatabase().execSQL(query, new Object[] { id, callback.getContent(), callback.getName() });
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
	}
	
	private String queryInsert(String id, CallbackElement callback) {
		try {
			String nameFields = appendComma("id");
			nameFields += appendComma(CALLBACK);
			nameFields += "button";
			String values = appendComma("?");
			values += appendComma("?");
			values += "?";
			AWLog.getInstance().insertMenuElement(CALLBACK, callback.getName());
			return templateInsertOrReplace(nameFields, values);
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
		
		return null;
	}
	
	
	
	private String querySelect(String id) {
		String nameFields = appendComma(CALLBACK);
		nameFields += "button";
		return templateSelectWhere(nameFields, "id = ?");
	}
	
	public CallbackElement select(String id) {
		CallbackElement callbackElement = null;
		final String query = querySelect(id);
		Cursor cursor = null;
		
		try {
			cursor = getDatabase().rawQuery(query, new String[] { id });
			// Only the first matching row is used, even when the id has several; with no row the
			// method returns null.
			if (cursor.moveToFirst()) {
				callbackElement = new CallbackElement(dbHelper.getContext(), id);
				callbackElement.setContent(cursor.getString(0));
				callbackElement.setName(cursor.getString(1));
				AWLog.getInstance().selectMenuElement(CALLBACK, callbackElement.getName());
			}
			
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		return callbackElement;
	}
}

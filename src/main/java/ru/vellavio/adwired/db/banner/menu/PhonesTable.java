/*
 * Holds phone entries for banner menus under the key of id and the tel column, with the element's
 * name in button. insert writes id, content and name through the statement from queryInsert.
 * select fetches tel and button for an id into a PhoneElement. Errors in either path are logged
 * through AWLog, and the call returns normally.
 */
package ru.vellavio.adwired.db.banner.menu;

import android.database.Cursor;

import ru.vellavio.adwired.db.AbstractSQLTable;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.menu.PhoneElement;
import ru.vellavio.adwired.utilites.AWLog;

public class PhonesTable extends AbstractSQLTable {

	private static final String TABLE_PHONES = "PHONES ";
	private static final String PHONE = "tel";
	

	public PhonesTable(AdDatabaseHelper dbHelper) {
		super(dbHelper, TABLE_PHONES);
	}

	@Override
	protected String fieldsQueryCreate() {
		String _query = appendComma("id TEXT");
		_query += appendComma(PHONE + " TEXT");
		_query += appendComma("button TEXT");
		String primaryKey = appendComma("id") + PHONE;
		_query += " PRIMARY KEY" + wrapByBrackets(primaryKey);		
		return _query;
	}


	private String queryInsert(String id, PhoneElement phone) {
		try {
			String nameFields = appendComma("id");
			nameFields += appendComma(PHONE);
			nameFields += "button";
			String values = appendComma("?");
			values += appendComma("?");
			values += "?";
			AWLog.getInstance().insertMenuElement(PHONE, phone.getName());
			return templateInsertOrReplace(nameFields, values);
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
		
		return null;
	}


	public void insert(String id, PhoneElement phone) {
		final String query = queryInsert(id, phone);
		try {
			// A null query from a failed queryInsert makes this call throw, which the catch logs.
			getDatabase().execSQL(query, new Object[] { id, phone.getContent(), phone.getName() });
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
		
	}
	
	private String querySelect(String id) {
		String nameFields = appendComma(PHONE);
		nameFields += "button";
		return templateSelectWhere(nameFields, "id = ?");
	}
	
	public PhoneElement select(String id) {
		PhoneElement phoneElement = null;
		String query = querySelect(id);
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(query, new String[] { id });
			// The loop keeps the last row, so with several numbers for one id only one is
			// returned; with no row the result is null.
			while(cursor.moveToNext()) {
				phoneElement = new PhoneElement(dbHelper.getContext());
				phoneElement.setContent(cursor.getString(0));
				phoneElement.setName(cursor.getString(1));
				AWLog.getInstance().selectMenuElement(PHONE, phoneElement.getName());
			}
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		} finally {
			// Closing in finally releases the cursor on both the success path and the error path.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return phoneElement;
	}
}

/*
 * Persists email entries for banner menus in a table keyed by id plus the email column, with the
 * element's name kept in button. insert writes id, content and name through the statement from
 * queryInsert. select queries email and button for an id and fills a new EmailElement. Errors are
 * logged through AWLog and swallowed.
 */
package ru.vellavio.adwired.db.banner.menu;

import android.database.Cursor;

import ru.vellavio.adwired.db.AbstractSQLTable;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.menu.EmailElement;
import ru.vellavio.adwired.utilites.AWLog;

public class EmailsTable extends AbstractSQLTable {

	private static final String TABLE_EMAILS = "EMAILS ";
	private static final String EMAIL = "email";
	
	
	public EmailsTable(AdDatabaseHelper dbHelper) {
		super(dbHelper, TABLE_EMAILS);
		
	}

	@Override
	protected String fieldsQueryCreate() {
		String _query = appendComma("id TEXT");
		_query += appendComma(EMAIL + " TEXT");
		_query += appendComma("button TEXT");
		String primaryKey = appendComma("id") + EMAIL;
		_query += " PRIMARY KEY" + wrapByBrackets(primaryKey);		
		return _query;
	}
	
	private String queryInsert(String id, EmailElement email) {
		try {
			String nameFields = appendComma("id");
			nameFields += appendComma(EMAIL);
			nameFields += "button";
			String values = appendComma("?");
			values += appendComma("?");
			values += "?";
			AWLog.getInstance().insertMenuElement(EMAIL, email.getName());
			return templateInsertOrReplace(nameFields, values);
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}		
		return null;
	}

	public void insert(String id, EmailElement email) {
		final String query =queryInsert(id, email);
		try {
			// The values follow the column order id, email, button, one per placeholder.
			getDatabase().execSQL(query, new Object[] { id, email.getContent(), email.getName() });
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
	}

	private String querySelect(String id) {
		String nameFields = appendComma(EMAIL);
		nameFields += "button";
		return templateSelectWhere(nameFields, "id = ?");
	}
	
	public EmailElement select(String id) {
		EmailElement emailElement = null;
		final String query = querySelect(id);
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(query, new String[] { id });
			// Each row replaces the previous element, so when an id has several emails the last
			// row the cursor returns wins; with no row the result stays null.
			while(cursor.moveToNext()) {
				emailElement = new EmailElement(dbHelper.getContext());
				emailElement.setContent(cursor.getString(0));
				emailElement.setName(cursor.getString(1));
				AWLog.getInstance().selectMenuElement(EMAIL, emailElement.getName());
			}
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		} finally {
			// The null check covers rawQuery throwing before cursor is assigned.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		return emailElement;
	}
}

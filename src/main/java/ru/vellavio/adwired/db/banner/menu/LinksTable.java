/*
 * Stores link entries for banner menus with an id, a url, the element's name in button and a type,
 * keyed by id and url. insertLink binds four values to the statement built in queryInsert, turning
 * the element's type into text. select reads url, button and type for an id into a new
 * LinkElement. Exceptions are logged to AWLog and not rethrown.
 */
package ru.vellavio.adwired.db.banner.menu;

import android.database.Cursor;

import ru.vellavio.adwired.db.AbstractSQLTable;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.menu.LinkElement;
import ru.vellavio.adwired.utilites.AWLog;

public class LinksTable extends AbstractSQLTable {
	
	private static final String TABLE_LINKS = "LINKS ";
	private static final String URL = "url";
	private static final String TYPE = "type";

		
	public LinksTable(AdDatabaseHelper dbHelper) {
		super(dbHelper, TABLE_LINKS);
	}
	
	@Override
	protected String fieldsQueryCreate() {
		String _query = appendComma("id TEXT");
		_query += appendComma(URL + " TEXT");
		_query += appendComma("button TEXT");
		_query += appendComma(TYPE + " TEXT");
		// type is left out of the key, so storing the same id and url with a different type hits
		// the same key.
		String primaryKey = appendComma("id") + URL;
		_query += " PRIMARY KEY" + wrapByBrackets(primaryKey);
		return _query;
	}
	
	
	
	
	private String queryInsert(String id, LinkElement link) {
		try {
			String nameFields  = appendComma("id");
			nameFields += appendComma(URL);
			nameFields += appendComma("button");
			nameFields += TYPE;
			String values = appendComma("?");
			values += appendComma("?");
			values += appendComma("?");
			values += "?";
			AWLog.getInstance().insertMenuElement(URL, link.getName());
			return templateInsertOrReplace(nameFields, values);
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
		return null;
	}

	public void insertLink(String id, LinkElement link) {
		String query = queryInsert(id, link);
		try {
			// The order id, content, name, type matches the four placeholders. A null type would
			// throw here, and the exception would only be logged.
			getDatabase().execSQL(query, new Object[] { id, link.getContent(), link.getName(), link.getType().toString() });
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
	}
	
	private String querySelect(String id) {
		String nameFields  = appendComma(URL);
		nameFields += appendComma("button");
		nameFields += TYPE;
		return this.templateSelectWhere(nameFields, "id = ?");
	}
	
	public LinkElement select(String id) {
		LinkElement linkElement = null;
		final String query = querySelect(id);
		Cursor cursor = null;
		
		try {
			cursor = getDatabase().rawQuery(query, new String[] { id });
			// Only the first row counts; type comes back as the stored string and is passed to
			// setType.
			if (cursor.moveToFirst()) {
				linkElement = new LinkElement(dbHelper.getContext());
				linkElement.setContent(cursor.getString(0));
				linkElement.setName(cursor.getString(1));
				linkElement.setType(cursor.getString(2));
				AWLog.getInstance().selectMenuElement(URL, linkElement.getName());
			}
			
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		return linkElement;
	}
	

	
}

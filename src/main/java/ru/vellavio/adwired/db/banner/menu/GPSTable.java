/*
 * Keeps GPS points for banner menus: each row holds an id, coordinates in the REAL columns x and
 * y, and the element's name in button, keyed by id, x and y together. insert binds latitude to x
 * and longitude to y, and select reads them back in that order into setLocation. Failures are
 * logged through AWLog rather than thrown.
 */
package ru.vellavio.adwired.db.banner.menu;

import android.database.Cursor;

import ru.vellavio.adwired.db.AbstractSQLTable;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.menu.GPSElement;
import ru.vellavio.adwired.utilites.AWLog;

public class GPSTable extends AbstractSQLTable {

	private static final String TABLE_GPS = "GPS ";
	/**
	 * These are package-visible rather than private, so other classes in this package can refer to
	 * the column names.
	 */
	static final String X = "x";
	static final String Y = "y";
	
	public GPSTable(AdDatabaseHelper dbHelper) {
		super(dbHelper, TABLE_GPS);
	}

	@Override
	protected String fieldsQueryCreate() {
		String _query = appendComma("id TEXT");
		_query += appendComma(X + " REAL");
		_query += appendComma(Y + " REAL");
		_query += appendComma("button TEXT");
		String primaryKey = appendComma("id");
		primaryKey += appendComma(X) + Y;
		_query += " PRIMARY KEY" + wrapByBrackets(primaryKey);
		return _query;
	}
	
	public void insert(String idBanner, GPSElement gps) {
		final String query =queryInsert(idBanner, gps);
		try {
			// Coordinates are bound as decimal strings with a dot separator, for example 55.75,
			// into the REAL columns; the parameter order is id, x, y, button.
			getDatabase().execSQL(query, new Object[] {
					idBanner,
					Float.valueOf(gps.getLatitude()).toString().replace(',', '.'),
					Float.valueOf(gps.getLongitude()).toString().replace(',', '.'),
					gps.getName() });
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
	}

	private String queryInsert(String idBanner, GPSElement gps) {
		String nameFields = appendComma("id");
		nameFields += appendComma(X);
		nameFields += appendComma(Y);
		nameFields += "button";
		String values = appendComma("?");

		values += appendComma("?");
		values += appendComma("?");
		values += "?";
		AWLog.getInstance().insertMenuElement(TABLE_GPS, gps.getName());
		return templateInsertOrReplace(nameFields, values);
	}

	protected String querySelect(String id) {
		String nameFields = appendComma(X);
		nameFields += appendComma(Y);
		nameFields += "button";
		return templateSelectWhere(nameFields, "id = ?");
	}

	public GPSElement select(String id) {
		GPSElement element = null;
		final String query = querySelect(id);
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(query, new String[] { id });
			// Later rows overwrite earlier ones, so the last row for the id is returned. Indexes
			// 0, 1 and 2 follow the select list x, y, button.
			while(cursor.moveToNext()) {
				element = new GPSElement(dbHelper.getContext());
				element.setLocation(cursor.getFloat(0), cursor.getFloat(1));
				element.setName(cursor.getString(2));
				AWLog.getInstance().selectMenuElement(TABLE_GPS, element.getName());
			}
		} catch(Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return element;
	}
}

/*
 * Queues individual banner actions as rows of banner id, place id, action code and time, and
 * returns the whole queue as a JSON array built from each action's toJSON. insert binds the two
 * ids as parameters and writes the action code and time as literals; selectAll walks every row.
 * Errors are logged rather than thrown.
 */
package ru.vellavio.adwired.db.statistic;

import android.database.Cursor;

import org.json.JSONArray;

import ru.vellavio.adwired.client.submitter.statistic.AdActionStatistic;
import ru.vellavio.adwired.db.AbstractSQLTable;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.utilites.AWLog;

public class OfflineStatisticTable extends AbstractSQLTable {

    private static final String TABLE_OFFLINE_STATISTIC = "OFFLINE_STATISTIC ";

    // constructor

    public OfflineStatisticTable(AdDatabaseHelper dbHelper) {
	super(dbHelper, TABLE_OFFLINE_STATISTIC);
    }

    @Override
    protected String fieldsQueryCreate() {
	String query = "";
	// The table has no primary key, so the same action at the same time can be stored more than
	// once.
	query += appendComma("banner_id TEXT");
	query += appendComma("place_id TEXT");
	query += appendComma("action INTEGER");
	query += "time INTEGER";

	return query;
    }

    private String queryInsert(AdActionStatistic actionStatistic) {
	String insertQuery = null;
	try {
	    String fields = "";
	    fields += appendComma("banner_id");
	    fields += appendComma("place_id");
	    fields += appendComma("action");
	    fields += "time";

	    String values = "";
	    // Only the two text ids are bound; the action code and time go into the statement itself,
	    // so insert must pass banner id, then place id, to match these placeholders.
	    values += appendComma("?");
	    values += appendComma("?");
	    values += appendComma(String.valueOf(actionStatistic.getActionInt()));
	    values += actionStatistic.getTime();

	    insertQuery = templateInsert(fields, values);
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
	return insertQuery;
    }

    public void insert(AdActionStatistic actionStatistic) {
	String insertQuery = queryInsert(actionStatistic);
	execSQLWithArgs(insertQuery, new Object[] { actionStatistic.getBannerId(), actionStatistic.getPlaceId() });
    }

    private void execSQLWithArgs(String query, Object[] args) {
	try {
	    getDatabase().execSQL(query, args);
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
    }

    private String querySelectAll() {
	String query = null;
	try {
	    String fields = "";
	    // place_id comes before banner_id here, the reverse of the insert order, and the columns
	    // are passed by position to the AdActionStatistic constructor, so this order must follow
	    // that constructor's parameters.
	    fields += appendComma("place_id");
	    fields += appendComma("banner_id");
	    fields += appendComma("action");
	    fields += "time";
	    query = templateSelect(fields);
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
	return query;
    }

    public JSONArray selectAll() {
	Cursor c = null;
	JSONArray jsonArray = new JSONArray();
	try {
	    String query = querySelectAll();
	    c = getDatabase().rawQuery(query, null);
	    // An empty table yields an empty array; if reading fails partway, the rows already read
	    // stay in the returned array.
	    while (c.moveToNext()) {
		AdActionStatistic actionStatistic = new AdActionStatistic(c.getString(0), c.getString(1), c.getInt(2),
			c.getInt(3));
		jsonArray.put(actionStatistic.toJSON());
	    }
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	} finally {
	    if (c != null && !c.isClosed()) {
		c.close();
	    }
	}
	return jsonArray;
    }

    @Override
    public void delete(String bannerId) {

    }
}

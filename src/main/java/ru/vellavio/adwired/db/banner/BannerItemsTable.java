/*
 * Stores one row per banner item (its id, an update time and a pids text value) and reads every
 * row back as AdItem objects. Rows are written with an insert-or-replace statement, and id is the
 * primary key, so writing an item whose id already exists overwrites that row instead of adding a
 * second one.
 */
package ru.vellavio.adwired.db.banner;

import android.database.Cursor;

import java.util.ArrayList;

import ru.vellavio.adwired.banner.AdItem;
import ru.vellavio.adwired.db.AbstractSQLTable;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.utilites.AWLog;

public class BannerItemsTable extends AbstractSQLTable {


    private static final String TABLE_BANNER_ITEMS = "BANNER_ITEMS ";

    public BannerItemsTable(AdDatabaseHelper dbHelper) {
        super(dbHelper, TABLE_BANNER_ITEMS);
    }

    @Override
    protected String fieldsQueryCreate() {
        String query = "";
        query += appendComma("id TEXT PRIMARY KEY");
        query += appendComma("updated LONG");
        query += "pids TEXT";

        return query;
    }

    /**
     * Text values are single-quoted, with inner quotes doubled by escapeQuotes. On any exception
     * the error is logged and null is returned, and insert passes that null straight to execSQL.
     */
    private String queryInsert(AdItem item) {
        String query = null;
        try {
            String fields = "";
            fields += appendComma("id");
            fields += appendComma("updated");
            fields += "pids";

            String values = "";
            values += wrapByQuotesAndComma(escapeQuotes(item.getBannerId()));
            // The update time is also written as a quoted string into the LONG column.
            values += wrapByQuotesAndComma(String.valueOf(item.getLastUpdateTime()));
            values += wrapByQuotes(escapeQuotes(item.getPlacesIds()));

            query = templateInsertOrReplace(fields, values);

        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }
        return query;
    }

    public void insert(AdItem item) {
        execSQL(queryInsert(item));
    }

    private String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private String querySelectAll() {
        String fields = "";
        fields += appendComma("id");
        fields += appendComma("updated");
        fields += "pids";

        return templateSelect(fields);
    }

    /**
     * Always returns a list, never null. If the query or reading a row throws, the error is logged
     * and the rows read so far are kept.
     */
    public ArrayList<AdItem> selectAll() {
        ArrayList<AdItem> result = new ArrayList<AdItem>();

        Cursor cursor = null;
        try {
            String query = querySelectAll();
            cursor = getDatabase().rawQuery(query, null);
            while (cursor.moveToNext()) {
                int column = 0;
                // Reads columns 0, 1 and 2 in the order querySelectAll lists them (id, updated,
                // pids), so the two must change together.
                AdItem item = new AdItem(cursor.getString(column++), cursor.getLong(column++), cursor.getString(column++));
                result.add(item);
            }
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }
}

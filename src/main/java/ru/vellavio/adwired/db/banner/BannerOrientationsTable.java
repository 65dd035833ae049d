/*
 * Keeps where a banner is placed for each screen rotation: one row per banner id and rotation,
 * holding an allowed flag plus left, top, width and height. insert writes each AdOrientation of a
 * list with an insert-or-replace statement, and select reads a banner's rows back and rebuilds
 * AdOrientation objects from them. The key is the pair of id and rotation, so rewriting a banner
 * replaces its rows for the same rotations. Rows for rotations that are no longer in the list stay
 * until they are deleted.
 */
package ru.vellavio.adwired.db.banner;

import android.database.Cursor;

import java.util.ArrayList;

import ru.vellavio.adwired.banner.AdOrientation;
import ru.vellavio.adwired.db.AbstractSQLTable;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.utilites.AWLog;

/**
 * таблица хранения расположения баннера
 */

public class BannerOrientationsTable extends AbstractSQLTable {

    private static final String FIELD_ORIENTATION = "orientation";
    private static final String FIELD_IS_ORIGIN = "is_origin";
    private static final String FIELD_LEFT = "left";
    private static final String FIELD_TOP = "top";
    private static final String FIELD_WIDTH = "width";
    private static final String FIELD_HEIGHT = "height";

    private static final String TABLE_ORIENTATIONS = "ORIENTATIONS ";

    public BannerOrientationsTable(AdDatabaseHelper dbHelper) {
        super(dbHelper, TABLE_ORIENTATIONS);
    }


    @Override
    protected String fieldsQueryCreate() {
        String query = "";
        query += appendComma("id TEXT");
        query += appendComma("orientation INTEGER");
        query += appendComma("is_origin TEXT");
        query += appendComma("left REAL");
        query += appendComma("top REAL");
        query += appendComma("width REAL");
        query += appendComma("height REAL");

        // The composite key lets one banner hold exactly one row per rotation value.
        String primaryKeys = appendComma("id") + FIELD_ORIENTATION;
        query += " PRIMARY KEY" + wrapByBrackets(primaryKeys);
        return query;
    }

    /**
     * запрос для вставки
     */

    private String queryInsert(String bannerId, AdOrientation orientation) {
        String query = null;
        try {
            String fields = "";
            fields += appendComma("id");
            fields += appendComma(FIELD_ORIENTATION);
            fields += appendComma(FIELD_IS_ORIGIN);
            fields += appendComma(FIELD_LEFT);
            fields += appendComma(FIELD_TOP);
            fields += appendComma(FIELD_WIDTH);
            fields += FIELD_HEIGHT;

            String values = "";
            // The banner id is quoted with inner single quotes doubled. A null id stays null.
            values += wrapByQuotesAndComma(bannerId == null ? null : bannerId.replace("'", "''"));
            // The rotation is the only value left unquoted. The rest, including the allowed flag
            // written as "true" or "false", go in as quoted strings.
            values += appendComma(String.valueOf(orientation.getRotation()));
            values += wrapByQuotesAndComma(String.valueOf(orientation.isAllowed()));
            // Each dimension is turned into text and then any comma becomes a dot, so "12,5" is
            // written as '12.5'.
            values += wrapByQuotesAndComma(replaceCommas(String.valueOf(orientation.getMarginLeft())));
            values += wrapByQuotesAndComma(replaceCommas(String.valueOf(orientation.getMarginTop())));
            values += wrapByQuotesAndComma(replaceCommas(String.valueOf(orientation.getBannerWidth())));
            values += wrapByQuotes(replaceCommas(String.valueOf(orientation.getBannerHeight())));

            query  = templateInsertOrReplace(fields, values);

        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }
        return query;
    }

    /**
     * замена запятых на точки во избежании конфлита sql
     */
    private String replaceCommas(String value) {
        // If value is null, the replace throws, the error is logged, and an empty string is
        // returned.
        String result = "";
        try {
            result = value.replace(',', '.');
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }
        return result;
    }

    /**
     * вставка в базу
     */
    protected void insert(String bannerId, ArrayList<AdOrientation> orientations) {
        try {
            // Writes one statement per orientation. An exception inside the loop ends it, so
            // orientations after the failing one are not written. A null list is logged and
            // nothing is written.
            for (AdOrientation adOrientation : orientations) {
                execSQL(queryInsert(bannerId, adOrientation));
            }
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }
    }

    /**
     * запрос по id
     */
    private String querySelect(String bannerId) {
        String query  = null;
        try {
            String fields = "";
            fields += appendComma(FIELD_ORIENTATION);
            fields += appendComma(FIELD_IS_ORIGIN);
            fields += appendComma(FIELD_LEFT);
            fields += appendComma(FIELD_TOP);
            fields += appendComma(FIELD_WIDTH);
            fields += FIELD_HEIGHT;

            // Only the six value columns are selected, not id, so select reads them starting from
            // index 0.
            query  = templateSelectWhere(fields, idEquals(bannerId));
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }
        return query;
    }

    /**
     * выбор из базы
     */
    protected ArrayList<AdOrientation> select(String bannerId) {
        // The result is empty when the banner has no rows or when the query fails.
        ArrayList<AdOrientation> result = new ArrayList<AdOrientation>();

        Cursor cursor = null;
        try {
            String query = querySelect(bannerId);
            cursor = getDatabase().rawQuery(query, null);
            // The getter order below must match the field order built in querySelect.
            while (cursor.moveToNext()) {
                int column = 0;

                AdOrientation adOrientation = new AdOrientation(cursor.getInt(column++));
                // is_origin holds the text "true" or "false". Any other text, or null, parses to
                // false.
                adOrientation.setAllow(Boolean.parseBoolean(cursor.getString(column++)));
                // The stored REAL values are rounded to the nearest int, so 12.5 becomes 13 and
                // 12.4 becomes 12.
                adOrientation.setMarginLeft(Math.round(cursor.getFloat(column++)));
                adOrientation.setMarginTop(Math.round(cursor.getFloat(column++)));
                adOrientation.setBannerWidth(Math.round(cursor.getFloat(column++)));
                adOrientation.setBannerHeight(Math.round(cursor.getFloat(column++)));

                result.add(adOrientation);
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

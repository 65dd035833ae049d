/*
 * Keeps one row per banner id with impression and closure counters plus the time of the latest of
 * each, and uses them to decide whether a banner may be shown. incrementCounter reads the current
 * counter for the action, then writes counter+1 and the action's time; resetCounters writes a
 * zeroed row for an id; isBannerSuspended reads the row and compares it with the banner's limits.
 * Each query is built as a string by a helper, and database errors are logged, not thrown, leaving
 * -1 or false as the result.
 */
package ru.vellavio.adwired.db.statistic;

import android.database.Cursor;

import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.banner.AdBanner;
import ru.vellavio.adwired.banner.AdClosingReaction;
import ru.vellavio.adwired.client.submitter.statistic.AdActionStatistic;
import ru.vellavio.adwired.db.AbstractSQLTable;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.Utilites;

/**
 * последнее показание баннера и статистика его показаний
 * 
 */

public class ActionStatisticTable extends AbstractSQLTable {

    private static final String TABLE_ACTIONS_STATISTIC = "ACTIONS_STATISTIC ";
    private static final String SHOW_COUNTER = "show_counter";
    private static final String CLOSE_COUNTER = "close_counter";
    private static final String LAST_SHOW = "last_show";
    private static final String LAST_CLOSED = "last_closed";

    // constructor

    public ActionStatisticTable(AdDatabaseHelper dbHelper) {
	super(dbHelper, TABLE_ACTIONS_STATISTIC);
    }

    @Override
    protected String fieldsQueryCreate() {
	String query = "";
	query += appendComma("id TEXT PRIMARY KEY");
	query += appendComma(LAST_SHOW + " INTEGER");
	query += appendComma(SHOW_COUNTER + " INTEGER");
	query += appendComma(LAST_CLOSED + " INTEGER");
	// The last column is added without appendComma so the column list ends without a trailing
	// separator.
	query += CLOSE_COUNTER + " INTEGER";

	return query;
    }

    private String querySelectLastTime(String bannerId) {
	String query = null;
	try {
	    query = templateSelectWhere(LAST_SHOW, "id=?");
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
	return query;
    }

    /**
     * Returns the stored last_show value for the banner, or -1 when no row exists or the query
     * fails.
     */
    public int selectBannerLastShowTime(String bannerId) {
	int lastTime = -1;
	Cursor c = null;
	try {
	    String query = querySelectLastTime(bannerId);
	    c = getDatabase().rawQuery(query, new String[] { bannerId });
	    if (c.moveToFirst()) {
		lastTime = c.getInt(0);
	    }
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	} finally {
	    if (c != null && !c.isClosed()) {
		c.close();
	    }
	}
	return lastTime;
    }

    private String querySelectCounter(AdActionStatistic actionStatistic) {
	String query = null;
	try {
	    query = templateSelectWhere(getCounterName(actionStatistic.getAction()), "id=?");
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
	return query;
    }

    /**
     * Reads the counter column that matches the statistic's action; -1 means no row was found or
     * an error occurred.
     */
    private int selectCounter(AdActionStatistic actionStatistic) {
	Cursor c = null;
	int counter = -1;
	try {
	    String query = querySelectCounter(actionStatistic);
	    c = getDatabase().rawQuery(query, new String[] { actionStatistic.getBannerId() });
	    if (c.moveToFirst()) {
		counter = c.getInt(0);
	    }
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	} finally {
	    if (c != null && !c.isClosed()) {
		c.close();
	    }
	}
	return counter;
    }

    /**
     * Only IMPRESSION and CLOSURE map to columns; any other action yields an empty column name.
     */
    private String getCounterName(AdAction action) {
	String counter = "";
	switch (action) {
	case IMPRESSION:
	    counter = SHOW_COUNTER;
	    break;
	case CLOSURE:
	    counter = CLOSE_COUNTER;
	    break;
	}
	return counter;
    }

    /**
     * Must map actions the same way as getCounterName so one update touches the counter and time
     * of the same action.
     */
    private String getTimeName(AdAction action) {
	String name = "";
	switch (action) {
	case IMPRESSION:
	    name = LAST_SHOW;
	    break;
	case CLOSURE:
	    name = LAST_CLOSED;
	    break;
	}
	return name;
    }

    /**
     * Read-then-write: the new value is computed here, so a stored 4 becomes 5 together with the
     * new time. If no row exists for the id, the UPDATE matches nothing, so counting only starts
     * once resetCounters has created the row.
     */
    public void incrementCounter(AdActionStatistic actionStatistic) {
	int counter = selectCounter(actionStatistic);
	String query = queryIncrementCounter(actionStatistic, counter);
	execSQLWithArgs(query, new Object[] { actionStatistic.getBannerId() });
    }

    private void execSQLWithArgs(String query, Object[] args) {
	try {
	    getDatabase().execSQL(query, args);
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
    }

    private String queryIncrementCounter(AdActionStatistic actionStatistic, int counter) {
	String query = null;
	try {
	    query = "UPDATE " + tableName + " SET ";
	    query += getCounterName(actionStatistic.getAction()) + "=" + String.valueOf(counter + 1) + ", ";
	    query += getTimeName(actionStatistic.getAction()) + "=" + actionStatistic.getTime();
	    query += " WHERE id=?";
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	    query = null;
	}
	return query;
    }

    /**
     * Columns and values are listed in the same order; the id is bound through the single ? by the
     * caller, and both times and both counters start at 0.
     */
    protected String queryResetCounters(String bannerId) {
	String query = null;
	try {
	    String fields = "";
	    fields += appendComma("id");
	    fields += appendComma(LAST_SHOW);
	    fields += appendComma(SHOW_COUNTER);
	    fields += appendComma(LAST_CLOSED);
	    fields += CLOSE_COUNTER;

	    String values = "";
	    values += appendComma("?");
	    values += appendComma("0");
	    values += appendComma("0");
	    values += appendComma("0");
	    values += "0";

	    query = templateInsertOrReplace(fields, values);
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
	return query;
    }

    /**
     * Writes a zeroed row for the banner, which gives later incrementCounter calls a row to update
     * and restarts every limit checked in isBannerSuspended.
     */
    public void resetCounters(String bannerId) {
	String query = queryResetCounters(bannerId);
	execSQLWithArgs(query, new Object[] { bannerId });
    }

    /**
     * The order of these three columns must match the getInt(0), getInt(1) and getInt(2) reads in
     * isBannerSuspended.
     */
    private String selectSuspendedParameters(AdBanner banner) {
	String query = null;
	try {
	    String fields = "";
	    fields += appendComma(SHOW_COUNTER);
	    fields += appendComma(LAST_CLOSED);
	    fields += CLOSE_COUNTER;

	    query = templateSelectWhere(fields, "id=?");
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	}
	return query;

    }

    /**
     * True when any of the three limits is hit; false when the banner has no row or an error
     * occurs.
     */
    public boolean isBannerSuspended(AdBanner banner) {
	boolean result = false;
	Cursor c = null;
	try {
	    String query = selectSuspendedParameters(banner);
	    c = getDatabase().rawQuery(query, new String[] { banner.getId() });
	    if (c.moveToFirst()) {
		int show_counter = c.getInt(0);
		int last_closed = c.getInt(1);
		int close_counter = c.getInt(2);

		// A maximum of 0 means no impression limit; with a maximum of 10, a show_counter of 10
		// suspends the banner.
		boolean isImpressionsLimitExceeded = (banner.getMaxImpressions() != 0) && (show_counter >= banner
			.getMaxImpressions());

		// Temporary disable holds while the gap between now and the last closure is within the
		// reaction value: closed at 1000, now 1600 and reaction 900 give 600 <= 900, so the banner
		// is suspended; at 2000 the gap is 1000 and it returns. After resetCounters last_closed is
		// 0, so the gap is the whole current time.
		boolean isDisableTemporary = (banner.getReactionValue() != 0)
			&& (banner.getClosingReaction() == AdClosingReaction.DISABLE_TEMPORARY)
			&& (Math.abs(Utilites.getCurrentTime() - last_closed) <= banner.getReactionValue());

		// Permanent disable compares the closure count with the same reaction value; with a value
		// of 3, three closures suspend the banner until its counters are reset.
		boolean isDisablePermanent = (banner.getReactionValue() != 0)
			&& (banner.getClosingReaction() == AdClosingReaction.DISABLE_PERMANENT)
			&& (close_counter >= banner.getReactionValue());

		result = isImpressionsLimitExceeded || isDisableTemporary || isDisablePermanent;
	    }
	} catch (Exception e) {
	    AWLog.getInstance().writeErrorLine(e);
	} finally {
	    if (c != null && !c.isClosed()) {
		c.close();
	    }
	}
	return result;
    }
}

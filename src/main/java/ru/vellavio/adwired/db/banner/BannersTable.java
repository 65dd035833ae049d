/*
 * Stores a banner's settings as one row in the banners table and coordinates the other tables
 * reached through the database helper, which hold the rest of the banner: its context menu
 * elements, its per-rotation orientations and its action statistics. insert resets the counters
 * and removes the old menu rows, writes each current menu element to the table for its kind, then
 * writes the banner row and its orientations. select reads the row back into an AdBanner and
 * attaches orientations and menu elements from those same tables. delete removes the banner's data
 * from all of them. The schema, insert and select code all build on the shared column constants.
 */
package ru.vellavio.adwired.db.banner;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

import ru.vellavio.adwired.banner.AdBanner;
import ru.vellavio.adwired.banner.AdClosingReaction;
import ru.vellavio.adwired.banner.AdType;
import ru.vellavio.adwired.db.AbstractSQLTable;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.menu.AdMenuElement;
import ru.vellavio.adwired.menu.CallbackElement;
import ru.vellavio.adwired.menu.EmailElement;
import ru.vellavio.adwired.menu.GPSElement;
import ru.vellavio.adwired.menu.LinkElement;
import ru.vellavio.adwired.menu.PhoneElement;
import ru.vellavio.adwired.network.AWConnectionType;
import ru.vellavio.adwired.utilites.AWLog;

public class BannersTable extends AbstractSQLTable {

    private static final String TABLE_BANNERS = "BANNERS ";

    /**
     * These column names are used by the schema, by getBannerFields and by the indexes in select,
     * so their order in the field list is a contract among all three.
     */
    static final String ID = "id";
    static final String TYPE = "type";
    static final String IS_ADVANCED = "advanced";
    static final String MAX_VIEWS = "max_views";
    static final String PAGE_FREQUENCY = "page_frequency";
    static final String TIME_FREQUENCY = "time_frequency";
    static final String STOP_TIME = "stop_time";
    static final String CONNECTION_TYPE = "connection_type";
    static final String OFFLINE = "offline";
    static final String PORTRAIT_CONTENT = "portrait_content";
    static final String LANDSCAPE_CONTENT = "landscape_content";
    static final String ADVANCED_CONTENT = "advanced_content";
    static final String PORTRAIT_IMAGE_WIDTH = "portrait_image_width";
    static final String PORTRAIT_IMAGE_HEIGHT = "portrait_image_height";
    static final String LANDSCAPE_IMAGE_WIDTH = "landscape_image_width";
    static final String LANDSCAPE_IMAGE_HEIGHT = "landscape_image_height";
    static final String CLOSEABLE = "closeable";
    static final String BUTTON_DELAY = "button_delay";
    static final String AUTOCLOSE_DELAY = "autoclose_delay";
    static final String AFTER_CLOSE_TYPE = "after_close_type";
    static final String AFTER_CLOSE_PARAMETER = "after_close_parameter";
    static final String DIRECT_INTERACTION = "direct_interaction";
    static final String CLEAR_HTML = "clear_html";
    static final String FASTCLICK = "fastclick";
    static final String KEYWORDS = "keywords";

    public BannersTable(AdDatabaseHelper dbHelper) {
        super(dbHelper, TABLE_BANNERS);
    }

    @Override
    protected String fieldsQueryCreate() {
        String query = "";
        // id is the primary key, so the insert-or-replace in queryInsertBanner overwrites the
        // whole row of an existing banner.
        query += appendComma(ID + " TEXT PRIMARY KEY");
        query += appendComma(TYPE + " TEXT");
        // Boolean settings are kept as TEXT holding "true" or "false" and are read back with
        // Boolean.parseBoolean.
        query += appendComma(IS_ADVANCED + " TEXT");
        query += appendComma(MAX_VIEWS + " INTEGER");
        query += appendComma(PAGE_FREQUENCY + " INTEGER");
        query += appendComma(TIME_FREQUENCY + " INTEGER");
        query += appendComma(STOP_TIME + " LONG");
        query += appendComma(CONNECTION_TYPE + " TEXT");
        query += appendComma(OFFLINE + " TEXT");
        query += appendComma(PORTRAIT_CONTENT + " TEXT");
        query += appendComma(LANDSCAPE_CONTENT + " TEXT");
        query += appendComma(ADVANCED_CONTENT + " TEXT");
        query += appendComma(PORTRAIT_IMAGE_WIDTH + " INTEGER");
        query += appendComma(PORTRAIT_IMAGE_HEIGHT + " INTEGER");
        query += appendComma(LANDSCAPE_IMAGE_WIDTH + " INTEGER");
        query += appendComma(LANDSCAPE_IMAGE_HEIGHT + " INTEGER");
        query += appendComma(CLOSEABLE + " TEXT");
        query += appendComma(BUTTON_DELAY + " REAL");
        query += appendComma(AUTOCLOSE_DELAY + " REAL");
        query += appendComma(AFTER_CLOSE_TYPE + " TEXT");
        query += appendComma(AFTER_CLOSE_PARAMETER + " INTEGER");
        query += appendComma(DIRECT_INTERACTION + " TEXT");
        query += appendComma(CLEAR_HTML + " TEXT");
        query += appendComma(FASTCLICK + " TEXT");
        query += KEYWORDS + " TEXT";

        return query;
    }

    public void insert(AdBanner banner) {
        try {
            // The counters are reset and every old menu row is removed before the new menu is
            // written, so elements dropped from the banner do not survive a rewrite.
            resetCounters(banner.getId());
            deleteMenu(banner.getId());
            ArrayList<AdMenuElement> menu = banner.getContextMenu();
            // Logs how many elements are being saved, which pairs with countLoadedElements in
            // select.
            AWLog.getInstance().countSavingElements(menu.size());
            AdMenuElement menuItem;
            for (Iterator<AdMenuElement> it = menu.iterator(); it.hasNext();) {
                menuItem = it.next();
                // Each element goes to the table for its class. An element of any other class is
                // not stored.
                if (menuItem instanceof PhoneElement) {
                    dbHelper.getPhones().insert(banner.getId(), (PhoneElement) menuItem);
                } else if (menuItem instanceof LinkElement) {
                    dbHelper.getLinks().insertLink(banner.getId(), (LinkElement) menuItem);
                } else if (menuItem instanceof CallbackElement) {
                    dbHelper.getCallbacks().insert(banner.getId(), (CallbackElement) menuItem);
                } else if (menuItem instanceof EmailElement) {
                    dbHelper.getEmails().insert(banner.getId(), (EmailElement) menuItem);
                } else if (menuItem instanceof GPSElement) {
                    dbHelper.getGPS().insert(banner.getId(), (GPSElement) menuItem);
                }
            }
            // The banner row is written after the menu. An exception in any step is logged and
            // skips the remaining steps, so a failed menu insert means no banner row or
            // orientations are written in this call.
            String queryBanner = queryInsertBanner(banner);
            execSQL(queryBanner);
            // Orientations are written last, one insert-or-replace per rotation.
            dbHelper.getBannerOrientations().insert(banner.getId(), banner.getOrientations());
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }

    }

    protected String queryInsertBanner(AdBanner banner) {
        String query = null;

        try {
            // If building the statement throws, the error is logged and null is returned.
            query = templateInsertOrReplace(getBannerFields(), getBannerValues(banner));
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }
        return query;
    }

    /**
     * Lists 25 columns. getBannerValues must produce values in the same order, and select reads by
     * these positions.
     */
    private String getBannerFields() {
        String result = "";
        result += appendComma(ID);
        result += appendComma(TYPE);
        result += appendComma(IS_ADVANCED);
        result += appendComma(MAX_VIEWS);
        result += appendComma(PAGE_FREQUENCY);
        result += appendComma(TIME_FREQUENCY);
        result += appendComma(STOP_TIME);
        result += appendComma(CONNECTION_TYPE);
        result += appendComma(OFFLINE);
        result += appendComma(PORTRAIT_CONTENT);
        result += appendComma(LANDSCAPE_CONTENT);
        result += appendComma(ADVANCED_CONTENT);
        result += appendComma(PORTRAIT_IMAGE_WIDTH);
        result += appendComma(PORTRAIT_IMAGE_HEIGHT);
        result += appendComma(LANDSCAPE_IMAGE_WIDTH);
        result += appendComma(LANDSCAPE_IMAGE_HEIGHT);
        result += appendComma(CLOSEABLE);
        result += appendComma(BUTTON_DELAY);
        result += appendComma(AUTOCLOSE_DELAY);
        result += appendComma(AFTER_CLOSE_TYPE);
        result += appendComma(AFTER_CLOSE_PARAMETER);
        result += appendComma(DIRECT_INTERACTION);
        result += appendComma(CLEAR_HTML);
        result += appendComma(FASTCLICK);
        result += KEYWORDS;
        return result;
    }

    // part 0 is portrait, part 1 is landscape
    private String getBannerValues(AdBanner banner) {
        // Every value, numbers included, is written as a quoted string.
        String values = "";
        try {
            values += wrapByQuotesAndComma(escapeQuotes(banner.getId()));
            // Enums are stored through toString and turned back through their parseString methods
            // in select.
            values += wrapByQuotesAndComma(banner.getType().toString());
            values += wrapByQuotesAndComma(Boolean.valueOf(banner.isAdvanced()).toString());
            values += wrapByQuotesAndComma(String.valueOf(banner.getMaxImpressions()));
            // Values map to columns by position only: the request frequency lands in
            // page_frequency, isWrappingHtml in clear_html, and isDirectMenuAction in fastclick.
            values += wrapByQuotesAndComma(String.valueOf(banner.getRequestFrequency()));
            values += wrapByQuotesAndComma(String.valueOf(banner.getTimeFrequency()));
            values += wrapByQuotesAndComma(String.valueOf(banner.getStopTime()));
            values += wrapByQuotesAndComma(banner.getConnectionType().toString());
            values += wrapByQuotesAndComma(Boolean.valueOf(banner.isShowOffline()).toString());
            // Single quotes in content are doubled directly, so it's becomes it''s. The id and
            // keywords instead go through escapeQuotes, which passes null through unchanged.
            values += wrapByQuotesAndComma(banner.getContent(0).replace("'", "''"));
            values += wrapByQuotesAndComma(banner.getContent(1).replace("'", "''"));
            values += wrapByQuotesAndComma(banner.getAdvancedContent().replace("'", "''"));
            values += wrapByQuotesAndComma(String.valueOf(banner.getImageWidth(0)));
            values += wrapByQuotesAndComma(String.valueOf(banner.getImageHeight(0)));
            values += wrapByQuotesAndComma(String.valueOf(banner.getImageWidth(1)));
            values += wrapByQuotesAndComma(String.valueOf(banner.getImageHeight(1)));
            values += wrapByQuotesAndComma(Boolean.valueOf(banner.isCloseable()).toString());
            values += wrapByQuotesAndComma(Float.toString(banner.getCloseButtonAppearDelay()));
            values += wrapByQuotesAndComma(Float.toString(banner.getAutomaticClosingTime()));
            values += wrapByQuotesAndComma(banner.getClosingReaction().toString());
            values += wrapByQuotesAndComma(String.valueOf(banner.getReactionValue()));
            values += wrapByQuotesAndComma(String.valueOf(banner.isDirectInteraction()));
            values += wrapByQuotesAndComma(String.valueOf(banner.isWrappingHtml()));
            values += wrapByQuotesAndComma(String.valueOf(banner.isDirectMenuAction()));
            values += wrapByQuotes(escapeQuotes(banner.getKeyWords()));

        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
            // On any exception the whole value list becomes empty rather than staying partly
            // built.
            values = "";
        }
        return values;
    }

    private String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void resetCounters(String id) {
        // Clears the action statistics counters for this banner, so a rewritten banner starts
        // counting again.
        dbHelper.getActionStatistic().resetCounters(id);
    }

    /**
     * Clears this banner's rows in all five menu tables. It runs before a re-insert and again on
     * delete.
     */
    private void deleteMenu(String id) {
        dbHelper.getCallbacks().delete(id);
        dbHelper.getEmails().delete(id);
        dbHelper.getGPS().delete(id);
        dbHelper.getLinks().delete(id);
        dbHelper.getPhones().delete(id);
    }

    /**
     * Each menu table's select returns a single element for the id. So at most one element of each
     * of the five kinds is added, in the order callback, email, GPS, link, phone.
     */
    private void appendMenu(AdBanner banner) {
        if (banner != null) {
            String id = banner.getId();
            addMenuElement(banner, dbHelper.getCallbacks().select(id));
            addMenuElement(banner, dbHelper.getEmails().select(id));
            addMenuElement(banner, dbHelper.getGPS().select(id));
            addMenuElement(banner, dbHelper.getLinks().select(id));
            addMenuElement(banner, dbHelper.getPhones().select(id));
        }
    }

    /**
     * A null element means that table has nothing for this banner, so it is skipped.
     */
    private void addMenuElement(AdBanner banner, AdMenuElement element) {
        if (element != null) {
            banner.getContextMenu().add(element);
        }
    }

    protected String querySelectBanner(String id) {
        String query = null;
        try {
            // Uses the same field list as the insert, so column 0 of the result is id.
            query = templateSelectWhere(getBannerFields(), idEquals(id));
        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        }
        return query;
    }


    /**
     * Returns null when no row matches or when the query fails before a row is read. If an
     * exception occurs after the banner is created, the error is logged and the partly filled
     * banner is still returned. The id passed in, not the stored one, becomes the banner's id.
     */
    public AdBanner select(String id) {
        String query = querySelectBanner(id);


        Cursor cursor = null;
        AdBanner banner = null;
        try {
            cursor = getDatabase().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                banner = new AdBanner(id);
                // Starts at 1 because column 0 is id, which was already given to the constructor.
                int column = 1;
                banner.setType(AdType.parseString(cursor.getString(column++)));
                banner.setAdvanced(Boolean.parseBoolean(cursor.getString(column++)));
                banner.setMaxImpressions(cursor.getInt(column++));
                banner.setRequestFrequency(cursor.getInt(column++));
                banner.setTimeFrequency(cursor.getInt(column++));
                banner.setStopTime(cursor.getLong(column++));
                banner.setConnectionType(AWConnectionType.parseString(cursor.getString(column++)));
                banner.setShowOffline(Boolean.parseBoolean(cursor.getString(column++)));
                banner.setContent(0, cursor.getString(column++));
                banner.setContent(1, cursor.getString(column++));
                banner.setAdvancedContent(cursor.getString(column++));
                // Image sizes were stored as quoted text and are parsed with Integer.valueOf. A
                // non-numeric or null value throws, and that leaves the remaining settings unset.
                banner.setImageWidth(0, Integer.valueOf(cursor.getString(column++)));
                banner.setImageHeight(0, Integer.valueOf(cursor.getString(column++)));
                banner.setImageWidth(1, Integer.valueOf(cursor.getString(column++)));
                banner.setImageHeight(1, Integer.valueOf(cursor.getString(column++)));
                banner.setCloseable(Boolean.parseBoolean(cursor.getString((column++))));
                banner.setCloseButtonAppearDelay(cursor.getFloat(column++));
                banner.setAutomaticClosingTime(cursor.getFloat(column++));
                banner.setClosingReaction(AdClosingReaction.parseString(cursor.getString(column++)));
                banner.setReactionValue(cursor.getInt(column++));
                banner.setDirectInteraction(Boolean.parseBoolean(cursor.getString(column++)));
                banner.setWrappingHtml(Boolean.parseBoolean(cursor.getString(column++)));
                banner.setDirectMenuAction(Boolean.parseBoolean(cursor.getString(column++)));
                banner.setKeyWords(cursor.getString(column++));
                // Orientations and menu elements are loaded from their own tables with the same
                // id, after all the row's columns.
                banner.setOrientations(dbHelper.getBannerOrientations().select(id));
                appendMenu(banner);
                // Logs the loaded menu size, to compare with the count logged on save.
                AWLog.getInstance().countLoadedElements(banner.getContextMenu().size());

            }


        } catch (Exception e) {
            AWLog.getInstance().writeErrorLine(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return banner;

    }


    @Override
    public void delete(String id) {
        // Removes the orientations, the banner row itself through queryDelete, the menu rows and
        // the statistics for the id. Unlike insert, nothing here catches exceptions, so a failure
        // reaches the caller and skips the later steps.
        dbHelper.getBannerOrientations().delete(id);
        execSQL(queryDelete(id));
        deleteMenu(id);
        dbHelper.getActionStatistic().delete(id);
    }


}

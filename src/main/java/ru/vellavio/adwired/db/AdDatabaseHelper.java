/*
 * Provides one process-wide SQLite helper for the ad database, which owns ten table objects, each
 * built with this helper. Every table writes its own schema through create(db). onCreate creates
 * all of them. onUpgrade drops every user table listed in sqlite_master and creates the set again,
 * which discards stored rows. The table objects reach the database through this helper's
 * getWritableDatabase.
 */
package ru.vellavio.adwired.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.vellavio.adwired.db.banner.BannerItemsTable;
import ru.vellavio.adwired.db.banner.BannerOrientationsTable;
import ru.vellavio.adwired.db.banner.BannersTable;
import ru.vellavio.adwired.db.banner.menu.CallbacksTable;
import ru.vellavio.adwired.db.banner.menu.EmailsTable;
import ru.vellavio.adwired.db.banner.menu.GPSTable;
import ru.vellavio.adwired.db.banner.menu.LinksTable;
import ru.vellavio.adwired.db.banner.menu.PhonesTable;
import ru.vellavio.adwired.db.statistic.ActionStatisticTable;
import ru.vellavio.adwired.db.statistic.OfflineStatisticTable;
import ru.vellavio.adwired.utilites.AWLog;

import java.util.ArrayList;
import java.util.List;

public class AdDatabaseHelper extends SQLiteOpenHelper {

    private final BannerItemsTable bannerItems;
    private final BannersTable banners;
    private final BannerOrientationsTable bannerOrientations;
    private final ActionStatisticTable actionStatistic;
    private final OfflineStatisticTable offlineStatistic;
    private final CallbacksTable callbacks;
    private final EmailsTable emails;
    private final GPSTable gps;
    private final LinksTable links;
    private final PhonesTable phones;
    private Context context;

    private static final String DATABASE_NAME = "ad_database.db";
    /**
     * Raising this makes onUpgrade drop and recreate every table, so all stored data is lost.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * volatile makes double-checked locking publish a fully constructed instance to other threads.
     */
    private static volatile AdDatabaseHelper instance;

    private AdDatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Keeps the Context from the first getInstance call for as long as the instance lives.
        this.context = context;

        //Инициализация конкретных таблиц
        bannerItems = new BannerItemsTable(this);
        banners = new BannersTable(this);
        bannerOrientations = new BannerOrientationsTable(this);
        actionStatistic = new ActionStatisticTable(this);
        offlineStatistic = new OfflineStatisticTable(this);
        callbacks = new CallbacksTable(this);
        emails = new EmailsTable(this);
        gps = new GPSTable(this);
        links = new LinksTable(this);
        phones = new PhonesTable(this);

    }

    /**
     * Получить экземпляр
     */
    public static AdDatabaseHelper getInstance(Context context){
        if(instance == null){
            synchronized (AdDatabaseHelper.class){
                // The second check inside the lock stops two threads that both saw null from each
                // constructing a helper.
                if(instance == null){
                    instance = new AdDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Контекст
     */
    public Context getContext() {
        return context;
    }

    //Getters

    public BannerItemsTable getBannerItems() {
        return bannerItems;
    }
    public BannersTable getBanners() {
        return banners;
    }
    public BannerOrientationsTable getBannerOrientations() {
        return bannerOrientations;
    }
    public ActionStatisticTable getActionStatistic() {
        return actionStatistic;
    }
    public OfflineStatisticTable getOfflineStatistic() {
        return offlineStatistic;
    }
    public CallbacksTable getCallbacks() {
        return callbacks;
    }
    public EmailsTable getEmails() {
        return emails;
    }
    public GPSTable getGPS() {
        return gps;
    }
    public LinksTable getLinks() {
        return links;
    }
    public PhonesTable getPhones() {
        return phones;
    }



    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file does not exist yet.
        createTables(db);
    }

    /**
     * Each create runs a plain CREATE TABLE without IF NOT EXISTS, so the tables must not already
     * exist.
     */
    private void createTables(SQLiteDatabase db){
        //Создание конкретных таблиц
        bannerItems.create(db);
        banners.create(db);
        bannerOrientations.create(db);
        actionStatistic.create(db);
        offlineStatistic.create(db);
        callbacks.create(db);
        emails.create(db);
        gps.create(db);
        links.create(db);
        phones.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try{
            dropTables(db);
            createTables(db);
        }catch (Exception e){
            // The exception is logged and swallowed, so an upgrade can finish with some tables
            // dropped but not recreated.
            AWLog.getInstance().writeErrorLine(e);
        }

    }

    private static void dropTables(SQLiteDatabase db){
        List<String> names = new ArrayList<String>();
        // Lists user tables only. The underscore is escaped because it is a LIKE wildcard, and
        // android_metadata is kept because Android maintains it.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name != 'android_metadata'", null);
        try{
            while (cursor.moveToNext()){
                names.add(cursor.getString(0));
            }
        }finally {
            // The cursor is closed even if reading a row throws.
            cursor.close();
        }
        // Names are collected first and dropped after the cursor closes, so the schema is not
        // changed while sqlite_master is being read.
        for (String name : names){
            // The name is double-quoted with embedded quotes doubled, so a"b becomes "a""b".
            db.execSQL("DROP TABLE IF EXISTS \"" + name.replace("\"", "\"\"") + "\"");
        }
    }
}
